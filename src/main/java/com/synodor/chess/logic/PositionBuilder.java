package com.synodor.chess.logic;

import java.util.Locale;

/**
 * A static class that builds Position objects from different source, like by reading
 * FEN strings.
 */
public class PositionBuilder {

    /**
     * Each entry puts one bishop on an even index and one on an odd index, so the two always stand
     * on opposite colours. 4 × 4 pairings give the 16 entries.
     */
    private static final String TABLE_BISHOP[] = {
        "bb------", "b--b----", "b----b--", "b------b",
        "-bb-----", "--bb----", "--b--b--", "--b----b",
        "-b--b---", "---bb---", "----bb--", "----b--b",
        "-b----b-", "---b--b-", "-----bb-", "------bb"
    };

    /**
     * These are the 10 ways to place two knights in five slots. The other slots keep r, k, r in
     * that order, so the king always stays between the rooks.
     */
    private static final String TABLE_KNIGHT[] = {
        "nnrkr", "nrnkr", "nrknr", "nrkrn", "rnnkr",
        "rnknr", "rnkrn", "rknnr", "rknrn", "rkrnn"
    };

    private final static String FEN_START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    public static Position createStart() {
        return create(FEN_START);
    }

    /**
     * Creates a chess960 position. In a chess960, the 8 rank is randomly determined except that
     * the king is between two rooks and the two bishops are on different colored squares.
     * There are 960 of such combination.
     *
     * @param n a number that is reduced modulo 960 to select the back rank combination.
     */
    public static Position createChess960(long n) {
        // The remainder keeps the sign of n, hence abs, giving 0..959. 10 knight arrangements × 6
        // queen slots × 16 bishop pairs = 960.
        n = Math.abs(n % 960);
        // n / 96 picks one of the 10 knight arrangements.
        StringBuffer sKnight = new StringBuffer(TABLE_KNIGHT[(int)n / 96]);
        // Insert the queen into the knight/rook/king arrangement.
        sKnight.insert((int)n / 16 % 6, 'q');
        // n / 16 % 6 picked one of six insertion points, so sk has six letters for the six
        // non-bishop squares.
        String sk =sKnight.toString();
        // n % 16 picks the bishop pair. Example n = 0: "nnrkr" becomes "qnnrkr", which fills
        // "bb------" as "bbqnnrkr".
        StringBuffer sBishop = new StringBuffer(TABLE_BISHOP[(int)n % 16]);
        // Fill the squares not taken by bishops with the remaining pieces in order.
        for (int i = 0, ii = 0; i < 8; i++)
            if (sBishop.charAt(i) == '-')
                sBishop.setCharAt(i, sk.charAt(ii++));
        // White's rank mirrors black's. It is copied before anything else is appended.
        String sQueen = sBishop.toString().toUpperCase(Locale.getDefault());
        // FEN lists rank 8 first, so black's lowercase rank opens the string.
        sBishop.append("/pppppppp/8/8/8/8/PPPPPPPP/");
        sBishop.append(sQueen);
        // Castle rights are written as KQkq; create(String) stores them as 0, not as rook squares.
        sBishop.append(" w KQkq - 0 1");
        return create(sBishop.toString());
    }

    /**
     * Creates a Position from a 36 bytes long byte array.
     * First 32 bytes hold two squares each, each square takes 4 bits, with the ranks
     * in reversed order.
     * Starting with index 32, the next byte's lower bit(bit 0) indicates that it's white
     * to make a move if it is set. The remaining bits hold how many half moves were
     * made without pawns being moved or piece captured. Index 33 indicates how many full
     * moves made to reach the position. Index 34, first 4 bits, indicates castle rights in
     * this order: a1, h1, a8, h8. Index 35 holds the En Passant square with reversed rank
     * if it is not negative.
     */
    public static Position create(byte[] array) {
        Position pos = new Position();
        pos.squares = new int[64];
        for (int i = 0; i < 64; i++)
            pos.squares[i ^ 56] = array[i / 2] >>> (i & 1) * 4 & 15;
        pos.whiteMove = (array[32] & 1) != 0;
        // Bit 0 is the side to move; bits 1..7 hold the half-move clock.
        pos.halfMoveClock = (array[32] & 0xFF) >>> 1;
        pos.fullMoveCounter = array[33] & 0xFF;
        // Only the presence of a right is stored. A present right reads back as 0, not as a rook
        // square.
        pos.a1Castle = (array[34] & 1) != 0 ? 0 : -1;
        pos.h1Castle = (array[34] & 2) != 0 ? 0 : -1;
        pos.a8Castle = (array[34] & 4) != 0 ? 0 : -1;
        pos.h8Castle = (array[34] & 8) != 0 ? 0 : -1;
        // A negative byte, written as -1 by toByteArray, means there is no en passant square.
        pos.epSquare = array[35] >= 0 ? array[35] ^ 56 : -1;
        return pos;
    }

    /**
     * Creates a Position from a FEN string.
     */
    public static Position create(String fen) {
        Position pos = new Position();

        // Fields are split on single spaces. Repeated spaces still yield empty fields, because
        // trim only strips surrounding whitespace.
        String[] sections = fen.split(" ");
        for (int i = 0; i < sections.length; i++) {
            sections[i] = sections[i].trim();
        }
        // x is the file and y the rank. Placement starts at rank 8 (y = 7) on the a-file.
        int x = 0, y = 7;
        for (int i = 0; i < sections[0].length(); i++)
            switch (sections[0].charAt(i)) {
            // A slash moves down one rank and back to the a-file.
            case '/':
                y--;
                x = 0;
                break;
            // A digit skips that many empty squares.
            case '8':
                x += 8;
                break;
            case '7':
                x += 7;
                break;
            case '6':
                x += 6;
                break;
            case '5':
                x += 5;
                break;
            case '4':
                x += 4;
                break;
            case '3':
                x += 3;
                break;
            case '2':
                x += 2;
                break;
            case '1':
                x++;
                break;
            // Codes 1..6 are white K, Q, R, B, N, P, and codes 7..12 are the black pieces in the
            // same order.
            case 'K':
                pos.setPiece(x, y, 1);
                x++;
                break;
            case 'Q':
                pos.setPiece(x, y, 2);
                x++;
                break;
            case 'R':
                pos.setPiece(x, y, 3);
                x++;
                break;
            case 'B':
                pos.setPiece(x, y, 4);
                x++;
                break;
            case 'N':
                pos.setPiece(x, y, 5);
                x++;
                break;
            case 'P':
                pos.setPiece(x, y, 6);
                x++;
                break;
            case 'k':
                pos.setPiece(x, y, 7);
                x++;
                break;
            case 'q':
                pos.setPiece(x, y, 8);
                x++;
                break;
            case 'r':
                pos.setPiece(x, y, 9);
                x++;
                break;
            case 'b':
                pos.setPiece(x, y, 10);
                x++;
                break;
            case 'n':
                pos.setPiece(x, y, 11);
                x++;
                break;
            case 'p':
                pos.setPiece(x, y, 12);
                x++;
                break;
            // Unknown characters are ignored and do not advance x.
            default:
            }

        // The side-to-move field is read without a length check, so at least two fields are
        // required. A letter other than w or b leaves the side unchanged.
        if (sections[1].length() > 0)
            switch (sections[1].charAt(0)) {
            case 'w':
                pos.setWhiteMove(true);
                break;
            case 'b':
                pos.setWhiteMove(false);
                break;
            }

        // Present rights are stored as 0. Rights whose letter is absent keep the value Position
        // gave them.
        if (sections.length > 2)
            for (int i = 0; i < sections[2].length(); i++)
                switch (sections[2].charAt(i)) {
                case 'K':
                    pos.h1Castle = 0;
                    break;
                case 'Q':
                    pos.a1Castle = 0;
                    break;
                case 'k':
                    pos.h8Castle = 0;
                    break;
                case 'q':
                    pos.a8Castle = 0;
                    break;
                }
        if (sections.length > 3) {
            String epString = sections[3];
            // "-" means no en passant square.
            if (!epString.equals("-"))
                pos.setEpSquare(ChessUtil.getSquare(epString));
        }
        // A count that cannot be parsed is only printed. The half-move clock is parsed first, so a
        // bad value there also skips the full-move counter.
        try {
            if (sections.length > 4) {
                pos.halfMoveClock = Integer.parseInt(sections[4]);
            }
            if (sections.length > 5) {
                pos.fullMoveCounter = Integer.parseInt(sections[5]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return pos;
    }

    /**
     * Convert the Position to byte array in the same way as create(byte[]) above.
     */
    public static byte[] toByteArray(Position pos) {
        // The array starts zeroed, so each field is OR-ed into place.
        byte[] array = new byte[36];
        for (int i = 0; i < 64; i++)
            array[i / 2] |= pos.squares[i ^ 56] << (i & 1) * 4;
        array[32] |= pos.whiteMove ? 1 : 0;
        // The compound assignment narrows to a byte, so only clocks up to 127 survive.
        array[32] |= pos.halfMoveClock << 1;
        // Only the low 8 bits are kept; create(byte[]) reads them back unsigned, up to 255.
        array[33] = (byte)pos.fullMoveCounter;
        // Any value >= 0 counts as a present right; the rook square itself is not kept.
        array[34] |= pos.a1Castle < 0 ? 0 : 1;
        array[34] |= pos.h1Castle < 0 ? 0 : 2;
        array[34] |= pos.a8Castle < 0 ? 0 : 4;
        array[34] |= pos.h8Castle < 0 ? 0 : 8;
        // -1 marks no square. Any other square has its rank flipped like the board.
        array[35] = (byte)(pos.epSquare < 0 ? -1 : pos.epSquare ^ 56);
        return array;
    }

    /**
     * Returns a FEN string from a Position object.
     */
    public static String toFEN(Position pos) {
        // Build up the FEN string.
        StringBuilder ret = new StringBuilder();

        // Piece placements.
        for (int y = 7; y >= 0; y--) {
            // Counts a run of empty squares. The run is written as one digit before the next piece
            // or at the end of the rank.
            int numEmpty = 0;
            for (int x = 0; x < 8; x++) {
                int piece = pos.getPiece(ChessUtil.getSquare(x, y));

                if (piece == 0) {
                    numEmpty++;
                } else {
                    if (numEmpty > 0) {
                        ret.append(numEmpty);
                        numEmpty = 0;
                    }
                    switch (piece) {
                    case 1:
                        ret.append('K');
                        break;
                    case 2:
                        ret.append('Q');
                        break;
                    case 3:
                        ret.append('R');
                        break;
                    case 4:
                        ret.append('B');
                        break;
                    case 5:
                        ret.append('N');
                        break;
                    case 6:
                        ret.append('P');
                        break;
                    case 7:
                        ret.append('k');
                        break;
                    case 8:
                        ret.append('q');
                        break;
                    case 9:
                        ret.append('r');
                        break;
                    case 10:
                        ret.append('b');
                        break;
                    case 11:
                        ret.append('n');
                        break;
                    case 12:
                        ret.append('p');
                        break;
                    default:
                        // Only codes 0..12 are expected; any other value throws.
                        throw new RuntimeException();
                    }
                }
            }
            if (numEmpty > 0)
                ret.append(numEmpty);
            if (y > 0)
                ret.append('/');
        }
        ret.append(pos.whiteMove ? " w " : " b ");

        // Castling
        boolean anyCastle = false;
        // Rights are written in FEN order K, Q, k, q, and a value >= 0 means present.
        if (pos.h1Castle >= 0) {
            ret.append('K');
            anyCastle = true;
        }
        if (pos.a1Castle >= 0) {
            ret.append('Q');
            anyCastle = true;
        }
        if (pos.h8Castle >= 0) {
            ret.append('k');
            anyCastle = true;
        }
        if (pos.a8Castle >= 0) {
            ret.append('q');
            anyCastle = true;
        }
        // If no side has any right, a single "-" is written.
        if (!anyCastle)
            ret.append('-');
        ret.append(' ');

        // En Passant
        if (pos.getEpSquare() >= 0) {
            int x = ChessUtil.getSquareX(pos.getEpSquare());
            int y = ChessUtil.getSquareY(pos.getEpSquare());
            // File 0..7 becomes 'a'..'h' and rank 0..7 becomes '1'..'8'.
            ret.append((char)(x + 'a'));
            ret.append((char)(y + '1'));
        } else {
            ret.append('-');
        }
        ret.append(' ');

        // Add half move counter.
        ret.append(pos.halfMoveClock);
        ret.append(' ');

        // Add full move counter.
        ret.append(pos.fullMoveCounter);
        return ret.toString();
    }
}
