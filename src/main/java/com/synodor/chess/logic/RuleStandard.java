/*
 * Generates the legal moves of the side to move. It scans all 64 squares for steps, slides, pawn
 * moves and castles, then removeIllegalMoves plays each move on a copy and drops those that leave
 * the mover's king attacked. makeMove and undoMove change a Position in place and must be paired
 * with the same UndoInfo. It holds the captured piece, the en passant square, the four castle
 * squares and the half-move clock from before the move. SAN is read into a MoveInfo and matched
 * against the legal list. SAN is written with disambiguation and a check or mate suffix found by
 * playing the move on a copy. Castle rights are stored as rook squares, -1 once lost.
 */
package com.synodor.chess.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * RuleStandard generates and plays the moves of standard chess. A castle is encoded as the king's
 * move to its landing square (e1g1, e1c1, e8g8, e8c8). Variants override the package-private
 * hooks for castling and legality.
 */
public class RuleStandard implements Rule {
    /**
     * Steps are (dx, dy). King and knight take one step each; rook and bishop repeat along a
     * direction, and the queen uses both slider tables.
     */
    private static final int[][] KING_STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] ROOK_STEPS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    private static final int[][] BISHOP_STEPS = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
    /** SAN letters by colourless piece type (1 king .. 6 pawn). */
    private static final String PIECE_LETTERS = " KQRBN";
    /**
     * Offset from a white piece code to its black counterpart; type subtracts it and colored adds
     * it, so one switch on white codes serves both colours.
     */
    private static final int BLACK = Piece.BKING - Piece.WKING;

    /** The colourless type of a piece: 1 king, 2 queen, 3 rook, 4 bishop, 5 knight, 6 pawn. */
    static int type(int piece) {
        return Piece.isBlack(piece) ? piece - BLACK : piece;
    }

    /**
     * colored(Piece.WROOK, false) gives the black code WROOK + BLACK; white codes pass through
     * unchanged.
     */
    private static int colored(int type, boolean white) {
        return white ? type : type + BLACK;
    }

    private static boolean isOwn(int piece, boolean white) {
        return white ? Piece.isWhite(piece) : Piece.isBlack(piece);
    }

    // ---------- Rule ----------

    @Override
    public GameState getGameState(GameTree tree) {
        // With no legal moves the result is mate or stalemate before any draw rule is tried. With
        // white to move and in check, black has mated.
        Position pos = tree.currentPos;
        if (getLegalMoves(pos).isEmpty()) {
            if (!inCheck(pos)) {
                return GameState.STALEMATE;
            }
            return pos.whiteMove() ? GameState.BLACK_MATE : GameState.WHITE_MATE;
        }
        if (isDrawRep(tree)) {
            return GameState.DRAW_REP;
        }
        if (isDraw50(tree)) {
            return GameState.DRAW_50;
        }
        if (isNoMate(pos)) {
            return GameState.DRAW_NO_MATE;
        }
        return GameState.ALIVE;
    }

    @Override
    public Move stringToMove(Position pos, String str) {
        // Trailing check, mate and annotation marks go first, so "Nf3+!" reads as "Nf3". Zeros are
        // taken as O's, so "0-0" is a castle.
        String s = str.trim().replaceAll("[+#!?]+$", "");
        MoveInfo mi = new MoveInfo();
        String castle = s.replace('0', 'O');
        if (castle.equals("O-O-O")) {
            stringToLongCastleMove(pos, mi);
        } else if (castle.equals("O-O")) {
            stringToShortCastleMove(pos, mi);
        } else if (!parseSan(pos.whiteMove(), s, mi)) {
            return null;
        }
        // The first legal move whose moving piece, promotion piece and target square match is
        // returned, and its from file and rank must match where the text gave them. Without a
        // match the result is null.
        for (Move m : getLegalMoves(pos)) {
            int from = m.getFrom(), to = m.getTo();
            if (pos.getPiece(from) == mi.piece && m.getUp() == mi.promPiece
                    && ChessUtil.getSquareX(to) == mi.toX && ChessUtil.getSquareY(to) == mi.toY
                    && (mi.fromX < 0 || ChessUtil.getSquareX(from) == mi.fromX)
                    && (mi.fromY < 0 || ChessUtil.getSquareY(from) == mi.fromY)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Reads a SAN move other than a castle, such as "Nbd7", "exd5", "e8=Q" or "e2-e4".
     */
    private static boolean parseSan(boolean white, String s, MoveInfo mi) {
        // Capture and hyphen marks are removed: "exd5" becomes "ed5", and "e2-e4" becomes "e2e4".
        s = s.replace("x", "").replace("-", "").replace(":", "");
        int type = Piece.WPAWN;
        // Index 0 is a space, so only the uppercase letters K, Q, R, B and N name a piece. A
        // lowercase 'b' stays a file, so "bxc3" is a pawn move.
        if (s.length() > 0 && PIECE_LETTERS.indexOf(s.charAt(0)) > 0) {
            type = PIECE_LETTERS.indexOf(s.charAt(0));
            s = s.substring(1);
        }
        mi.promPiece = Piece.EMPTY;
        // A trailing promotion letter in either case is coloured for the mover, e.g. 'q' gives
        // index 2 for white; an '=' before it is dropped.
        if (s.length() > 0 && "QRBNqrbn".indexOf(s.charAt(s.length() - 1)) >= 0) {
            mi.promPiece = colored(PIECE_LETTERS.indexOf(Character.toUpperCase(s.charAt(s.length() - 1))), white);
            s = s.substring(0, s.length() - 1);
            if (s.endsWith("=")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        // What is left must be the target square with at most two from characters before it, as in
        // "bd7" from "Nbd7".
        if (s.length() < 2 || s.length() > 4) {
            return false;
        }
        int to = ChessUtil.getSquare(s.substring(s.length() - 2));
        if (to < 0) {
            return false;
        }
        mi.piece = colored(type, white);
        mi.toX = ChessUtil.getSquareX(to);
        mi.toY = ChessUtil.getSquareY(to);
        // Each leading character sets the from file or rank; "e2e4" gives fromX 4 and fromY 1.
        for (char c : s.substring(0, s.length() - 2).toCharArray()) {
            if (c >= 'a' && c <= 'h') {
                mi.fromX = c - 'a';
            } else if (c >= '1' && c <= '8') {
                mi.fromY = c - '1';
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public String moveToString(Position pos, Move move) {
        StringBuilder ret = new StringBuilder();
        // The hook writes "O-O" or "O-O-O" for a castle and nothing for any other move.
        castleMoveToString(ret, pos, move);
        if (ret.length() == 0) {
            int from = move.getFrom(), to = move.getTo();
            int piece = pos.getPiece(from);
            int type = type(piece);
            // An en passant target is empty, so pawn captures are found by the change of file
            // instead.
            boolean capture = pos.getPiece(to) != Piece.EMPTY;
            if (type == Piece.WPAWN) {
                if (ChessUtil.getSquareX(from) != ChessUtil.getSquareX(to)) {
                    ret.append((char) ('a' + ChessUtil.getSquareX(from))).append('x');
                }
                ret.append(ChessUtil.squareToString(to));
                if (move.hasUp()) {
                    // The promotion letter comes from the colourless type, so a black queen is
                    // still written "=Q".
                    ret.append('=').append(PIECE_LETTERS.charAt(type(move.getUp())));
                }
            } else {
                ret.append(PIECE_LETTERS.charAt(type));
                // Looks for other legal moves of an identical piece to the same square. If none of
                // them shares the file, the file letter is used; else if none shares the rank, the
                // rank digit; else the whole square. Knights on b1 and f1 both reaching d2 give
                // "Nbd2"; rooks on a1 and a5 reaching a3 give "R1a3".
                boolean others = false, sameFile = false, sameRank = false;
                for (Move m : getLegalMoves(pos)) {
                    int f = m.getFrom();
                    if (f != from && m.getTo() == to && pos.getPiece(f) == piece) {
                        others = true;
                        sameFile |= ChessUtil.getSquareX(f) == ChessUtil.getSquareX(from);
                        sameRank |= ChessUtil.getSquareY(f) == ChessUtil.getSquareY(from);
                    }
                }
                if (others) {
                    String sq = ChessUtil.squareToString(from);
                    if (!sameFile) {
                        ret.append(sq.charAt(0));
                    } else if (!sameRank) {
                        ret.append(sq.charAt(1));
                    } else {
                        ret.append(sq);
                    }
                }
                if (capture) {
                    ret.append('x');
                }
                ret.append(ChessUtil.squareToString(to));
            }
        }
        // Played on a copy, so pos is unchanged. After the move inCheck looks at the opponent: '#'
        // if it has no reply, '+' otherwise.
        Position after = new Position(pos);
        makeMove(after, move, new UndoInfo());
        if (inCheck(after)) {
            ret.append(getLegalMoves(after).isEmpty() ? '#' : '+');
        }
        return ret.toString();
    }

    @Override
    public boolean isValid(Position pos, Move move) {
        // A null move is never valid.
        return move != null && getLegalMoves(pos).contains(move);
    }

    @Override
    public List<Move> getLegalMoves(Position pos) {
        List<Move> list = new ArrayList<Move>();
        boolean white = pos.whiteMove();
        for (int sq = 0; sq < 64; sq++) {
            int piece = pos.getPiece(sq);
            if (!isOwn(piece, white)) {
                continue;
            }
            int x = ChessUtil.getSquareX(sq), y = ChessUtil.getSquareY(sq);
            // Any own piece whose type is none of the five listed is generated as a pawn.
            switch (type(piece)) {
                case Piece.WKING:
                    addSteps(pos, sq, KING_STEPS, false, list);
                    addCastleMoves(pos, x, y, list);
                    break;
                case Piece.WQUEEN:
                    addSteps(pos, sq, ROOK_STEPS, true, list);
                    addSteps(pos, sq, BISHOP_STEPS, true, list);
                    break;
                case Piece.WROOK:
                    addSteps(pos, sq, ROOK_STEPS, true, list);
                    break;
                case Piece.WBISHOP:
                    addSteps(pos, sq, BISHOP_STEPS, true, list);
                    break;
                case Piece.WKNIGHT:
                    addSteps(pos, sq, KNIGHT_STEPS, false, list);
                    break;
                default:
                    addPawnMoves(pos, x, y, list);
                    break;
            }
        }
        // Everything above is pseudo-legal; only here are moves that expose the king removed.
        return removeIllegalMoves(pos, list);
    }

    private void addSteps(Position pos, int sq, int[][] steps, boolean slide, List<Move> list) {
        boolean white = pos.whiteMove();
        for (int[] step : steps) {
            int x = ChessUtil.getSquareX(sq) + step[0], y = ChessUtil.getSquareY(sq) + step[1];
            // Each direction stops before an own piece, adds a capture and stops on an enemy
            // piece, and goes on over empty squares only when slide is set.
            while (x >= 0 && x < 8 && y >= 0 && y < 8) {
                int target = pos.getPiece(x, y);
                if (isOwn(target, white)) {
                    break;
                }
                list.add(Move.create(sq, ChessUtil.getSquare(x, y), 0));
                if (target != Piece.EMPTY || !slide) {
                    break;
                }
                x += step[0];
                y += step[1];
            }
        }
    }

    private void addPawnMoves(Position pos, int x, int y, List<Move> list) {
        boolean white = pos.whiteMove();
        int dy = white ? 1 : -1;
        int sq = ChessUtil.getSquare(x, y);
        int y1 = y + dy;
        // A pawn with no rank in front of it has no moves.
        if (y1 < 0 || y1 > 7) {
            return;
        }
        if (pos.getPiece(x, y1) == Piece.EMPTY) {
            addPawnMove(sq, ChessUtil.getSquare(x, y1), white, list);
            int y2 = y1 + dy;
            // The double step needs the pawn on its start rank (1 for white, 6 for black) and both
            // squares ahead empty. It cannot reach the last rank, so it never promotes.
            if (y == (white ? 1 : 6) && pos.getPiece(x, y2) == Piece.EMPTY) {
                list.add(Move.create(sq, ChessUtil.getSquare(x, y2), 0));
            }
        }
        for (int dx = -1; dx <= 1; dx += 2) {
            int x1 = x + dx;
            if (x1 < 0 || x1 > 7) {
                continue;
            }
            int to = ChessUtil.getSquare(x1, y1);
            int target = pos.getPiece(to);
            // A diagonal goes onto an enemy piece, or onto the empty en passant square.
            if (isOwn(target, !white) || (to == pos.getEpSquare() && target == Piece.EMPTY)) {
                addPawnMove(sq, to, white, list);
            }
        }
    }

    private static void addPawnMove(int from, int to, boolean white, List<Move> list) {
        int y = ChessUtil.getSquareY(to);
        // Arriving on the first or last rank gives four moves, one per promotion type from queen
        // to knight (codes 2 to 5), in the mover's colour.
        if (y == 0 || y == 7) {
            for (int type = Piece.WQUEEN; type <= Piece.WKNIGHT; type++) {
                list.add(Move.create(from, to, colored(type, white)));
            }
        } else {
            list.add(Move.create(from, to, 0));
        }
    }

    @Override
    public boolean inCheck(Position pos) {
        int king = getKingSq(pos, pos.whiteMove());
        // A side with no king is never in check.
        return king >= 0 && sqAttacked(pos, king);
    }

    @Override
    public String getVariantTag() {
        return "Standard";
    }

    @Override
    public boolean isVariantTag(String tag) {
        return getVariantTag().equalsIgnoreCase(tag);
    }

    /**
     * Turns the castle rights into rook squares and drops an en passant square that no pawn stands
     * behind.
     */
    @Override
    public void fixup(Position pos) {
        fixupCastle(pos);
        int ep = pos.getEpSquare();
        if (ep >= 0) {
            boolean white = pos.whiteMove();
            // For white to move the en passant square must be on rank 6, with a black pawn one
            // rank below it: e6 is 44 and the pawn is on 36, e5.
            int pawnSq = ep + (white ? -8 : 8);
            if (ChessUtil.getSquareY(ep) != (white ? 5 : 2) || pos.getPiece(pawnSq) != (white ? Piece.BPAWN : Piece.WPAWN)) {
                pos.setEpSquare(-1);
            }
        }
    }

    @Override
    public Position makeMove(Position pos, Move move, UndoInfo ui) {
        boolean white = pos.whiteMove();
        int from = move.getFrom(), to = move.getTo();
        int piece = pos.getPiece(from);
        // Everything undoMove needs is saved before the board changes.
        ui.capturedPiece = pos.getPiece(to);
        ui.epSquare = pos.epSquare;
        ui.a1Castle = pos.a1Castle;
        ui.h1Castle = pos.h1Castle;
        ui.a8Castle = pos.a8Castle;
        ui.h8Castle = pos.h8Castle;
        ui.halfMoveClock = pos.halfMoveClock;

        // A pawn move or any capture resets the half-move clock; castles are handled apart and
        // never capture.
        boolean reset = type(piece) == Piece.WPAWN;
        if (!makeCastleMove(pos, move, ui)) {
            reset |= ui.capturedPiece != Piece.EMPTY;
            // En passant leaves capturedPiece empty and removes the pawn behind the target square,
            // to-8 for white.
            if (isEnPassant(piece, move, ui.capturedPiece, pos.epSquare)) {
                pos.setPiece(to + (white ? -8 : 8), Piece.EMPTY);
            }
            pos.setPiece(from, Piece.EMPTY);
            pos.setPiece(to, move.hasUp() ? move.getUp() : piece);
        }

        // A king move, castles included, loses both rights of its side.
        if (piece == colored(Piece.WKING, white)) {
            if (white) {
                pos.a1Castle = pos.h1Castle = -1;
            } else {
                pos.a8Castle = pos.h8Castle = -1;
            }
        }
        // A move from or onto a rook's corner loses that right, which covers both the rook moving
        // and the rook being captured.
        if (pos.a1Castle >= 0 && (from == pos.a1Castle || to == pos.a1Castle)) pos.a1Castle = -1;
        if (pos.h1Castle >= 0 && (from == pos.h1Castle || to == pos.h1Castle)) pos.h1Castle = -1;
        if (pos.a8Castle >= 0 && (from == pos.a8Castle || to == pos.a8Castle)) pos.a8Castle = -1;
        if (pos.h8Castle >= 0 && (from == pos.h8Castle || to == pos.h8Castle)) pos.h8Castle = -1;

        // Only a double pawn push sets the square between: e2 to e4 (12 to 28) gives 20, e3. Any
        // other move clears it.
        pos.epSquare = type(piece) == Piece.WPAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        pos.halfMoveClock = reset ? 0 : pos.halfMoveClock + 1;
        if (!white) {
            pos.fullMoveCounter++;
        }
        pos.whiteMove = !white;
        return pos;
    }

    private static boolean isEnPassant(int piece, Move move, int captured, int epSquare) {
        return type(piece) == Piece.WPAWN && move.getTo() == epSquare && captured == Piece.EMPTY
                && ChessUtil.getSquareX(move.getFrom()) != ChessUtil.getSquareX(move.getTo());
    }

    @Override
    public Position undoMove(Position pos, Move move, UndoInfo ui) {
        // The side flips back first, so white means the side that made the move.
        pos.whiteMove = !pos.whiteMove;
        boolean white = pos.whiteMove;
        if (!undoCastleMove(pos, move, ui)) {
            int from = move.getFrom(), to = move.getTo();
            // A promotion is undone by putting back a pawn of the mover's colour, not the piece
            // now on to.
            int piece = move.hasUp() ? colored(Piece.WPAWN, white) : pos.getPiece(to);
            pos.setPiece(from, piece);
            pos.setPiece(to, ui.capturedPiece);
            // The same en passant test as makeMove, run on the saved state, puts the captured pawn
            // back behind to.
            if (isEnPassant(piece, move, ui.capturedPiece, ui.epSquare)) {
                pos.setPiece(to + (white ? -8 : 8), colored(Piece.WPAWN, !white));
            }
        }
        pos.epSquare = ui.epSquare;
        pos.a1Castle = ui.a1Castle;
        pos.h1Castle = ui.h1Castle;
        pos.a8Castle = ui.a8Castle;
        pos.h8Castle = ui.h8Castle;
        pos.halfMoveClock = ui.halfMoveClock;
        // Mirrors makeMove: the counter only went up after a black move.
        if (!white) {
            pos.fullMoveCounter--;
        }
        return pos;
    }

    // ---------- hooks for the variants ----------

    /**
     * Keeps a castle right only with the king on e1/e8 and the rook on its corner, and stores the
     * rook's square (0, 7, 56, 63).
     */
    void fixupCastle(Position pos) {
        boolean wKing = pos.getPiece(4) == Piece.WKING, bKing = pos.getPiece(60) == Piece.BKING;
        // A right survives only if it was already set (>= 0) and both pieces stand on their home
        // squares.
        pos.a1Castle = pos.a1Castle >= 0 && wKing && pos.getPiece(0) == Piece.WROOK ? 0 : -1;
        pos.h1Castle = pos.h1Castle >= 0 && wKing && pos.getPiece(7) == Piece.WROOK ? 7 : -1;
        pos.a8Castle = pos.a8Castle >= 0 && bKing && pos.getPiece(56) == Piece.BROOK ? 56 : -1;
        pos.h8Castle = pos.h8Castle >= 0 && bKing && pos.getPiece(63) == Piece.BROOK ? 63 : -1;
    }

    /**
     * Drops the moves that leave the mover's king attacked; without a king nothing is dropped.
     */
    List<Move> removeIllegalMoves(Position pos, List<Move> moveList) {
        boolean white = pos.whiteMove();
        if (getKingSq(pos, white) < 0) {
            return moveList;
        }
        List<Move> ret = new ArrayList<Move>(moveList.size());
        // A single UndoInfo is reused, since each move is played on a fresh copy and never undone.
        UndoInfo ui = new UndoInfo();
        for (Move m : moveList) {
            Position after = new Position(pos);
            makeMove(after, m, ui);
            // The king's square is looked up after the move, because the king itself may have
            // moved. sqAttacked cannot be used here, because the side to move has flipped.
            if (!attacked(after, getKingSq(after, white), !white)) {
                ret.add(m);
            }
        }
        return ret;
    }

    void castleMoveToString(StringBuilder ret, Position pos, Move move) {
        int from = move.getFrom(), to = move.getTo();
        // Only a king on e1 or e8 moving two files is a castle; a higher target square means
        // kingside.
        if (isCastle(pos.getPiece(from), from, to)) {
            ret.append(to > from ? "O-O" : "O-O-O");
        }
    }

    private static boolean isCastle(int piece, int from, int to) {
        return (piece == Piece.WKING && from == 4 || piece == Piece.BKING && from == 60) && Math.abs(to - from) == 2;
    }

    void stringToShortCastleMove(Position pos, MoveInfo mi) {
        // Kingside lands on file g (6), queenside on file c (2).
        castleMoveInfo(pos, mi, 6);
    }

    void stringToLongCastleMove(Position pos, MoveInfo mi) {
        castleMoveInfo(pos, mi, 2);
    }

    /**
     * The MoveInfo describes the king's two-file move, so stringToMove matches it only when the
     * castle is among the legal moves.
     */
    private static void castleMoveInfo(Position pos, MoveInfo mi, int toX) {
        boolean white = pos.whiteMove();
        mi.piece = colored(Piece.WKING, white);
        mi.promPiece = Piece.EMPTY;
        mi.fromX = 4;
        mi.toX = toX;
        mi.fromY = mi.toY = white ? 0 : 7;
    }

    /**
     * Adds the castles of the king on (x, y): the squares between king and rook empty, and the
     * king's square, the one it crosses and its landing square not attacked.
     */
    void addCastleMoves(Position pos, int x, int y, List<Move> list) {
        boolean white = pos.whiteMove();
        int home = white ? 0 : 56;
        int sq = ChessUtil.getSquare(x, y);
        // Castling starts only with the mover's king on its e-file home square, 4 or 60.
        if (sq != home + 4 || pos.getPiece(sq) != colored(Piece.WKING, white)) {
            return;
        }
        int rook = colored(Piece.WROOK, white);
        int hCastle = white ? pos.h1Castle : pos.h8Castle;
        int aCastle = white ? pos.a1Castle : pos.a8Castle;
        // Kingside needs f and g empty, and e, f and g not attacked by the opponent.
        if (hCastle >= 0 && pos.getPiece(home + 7) == rook
                && pos.getPiece(home + 5) == Piece.EMPTY && pos.getPiece(home + 6) == Piece.EMPTY
                && !sqAttacked(pos, sq) && !sqAttacked(pos, home + 5) && !sqAttacked(pos, home + 6)) {
            list.add(Move.create(sq, home + 6, 0));
        }
        // Queenside needs b, c and d empty, but only e, d and c must be free of attack; b may be
        // attacked.
        if (aCastle >= 0 && pos.getPiece(home) == rook
                && pos.getPiece(home + 1) == Piece.EMPTY && pos.getPiece(home + 2) == Piece.EMPTY
                && pos.getPiece(home + 3) == Piece.EMPTY
                && !sqAttacked(pos, sq) && !sqAttacked(pos, home + 3) && !sqAttacked(pos, home + 2)) {
            list.add(Move.create(sq, home + 2, 0));
        }
    }

    /**
     * Moves the rook of a castle along with the king; false for any other move.
     */
    boolean makeCastleMove(Position pos, Move move, UndoInfo ui) {
        int from = move.getFrom(), to = move.getTo();
        int king = pos.getPiece(from);
        if (!isCastle(king, from, to)) {
            return false;
        }
        // home is 0 for white and 56 for black. The rook goes from h to f (home+7 to home+5) or
        // from a to d (home to home+3).
        int home = from - 4;
        int rook = colored(Piece.WROOK, Piece.isWhite(king));
        pos.setPiece(from, Piece.EMPTY);
        pos.setPiece(to, king);
        pos.setPiece(to > from ? home + 7 : home, Piece.EMPTY);
        pos.setPiece(to > from ? home + 5 : home + 3, rook);
        return true;
    }

    boolean undoCastleMove(Position pos, Move move, UndoInfo ui) {
        int from = move.getFrom(), to = move.getTo();
        // The move has already been made, so the king is read from to before both pieces go back.
        int king = pos.getPiece(to);
        if (!isCastle(king, from, to)) {
            return false;
        }
        int home = from - 4;
        int rook = colored(Piece.WROOK, Piece.isWhite(king));
        pos.setPiece(to, Piece.EMPTY);
        pos.setPiece(from, king);
        pos.setPiece(to > from ? home + 5 : home + 3, Piece.EMPTY);
        pos.setPiece(to > from ? home + 7 : home, rook);
        return true;
    }

    // ---------- helpers ----------

    /**
     * The square of the given side's king, or -1 when it has none.
     */
    int getKingSq(Position pos, boolean white) {
        int king = colored(Piece.WKING, white);
        // Returns the first matching square from a1 upward.
        for (int sq = 0; sq < 64; sq++) {
            if (pos.getPiece(sq) == king) {
                return sq;
            }
        }
        return -1;
    }

    /**
     * True if the side not to move attacks sq.
     */
    boolean sqAttacked(Position pos, int sq) {
        // Relative to the side to move, so it suits positions before the move is played.
        return attacked(pos, sq, !pos.whiteMove());
    }

    private static boolean attacked(Position pos, int sq, boolean byWhite) {
        int x = ChessUtil.getSquareX(sq), y = ChessUtil.getSquareY(sq);
        // Pawns attack diagonally forward, so a white pawn attacking e4 (x 4, y 3) stands on d3 or
        // f3.
        int pawnY = y + (byWhite ? -1 : 1);
        for (int dx = -1; dx <= 1; dx += 2) {
            if (onBoard(x + dx, pawnY) && pos.getPiece(x + dx, pawnY) == colored(Piece.WPAWN, byWhite)) {
                return true;
            }
        }
        // Looks outward from sq with each piece's pattern; rook lines also find a queen, and
        // bishop lines do too.
        return hits(pos, x, y, KNIGHT_STEPS, false, colored(Piece.WKNIGHT, byWhite), -1)
                || hits(pos, x, y, KING_STEPS, false, colored(Piece.WKING, byWhite), -1)
                || hits(pos, x, y, ROOK_STEPS, true, colored(Piece.WROOK, byWhite), colored(Piece.WQUEEN, byWhite))
                || hits(pos, x, y, BISHOP_STEPS, true, colored(Piece.WBISHOP, byWhite), colored(Piece.WQUEEN, byWhite));
    }

    private static boolean hits(Position pos, int x0, int y0, int[][] steps, boolean slide, int p1, int p2) {
        for (int[] step : steps) {
            int x = x0 + step[0], y = y0 + step[1];
            while (onBoard(x, y)) {
                int p = pos.getPiece(x, y);
                // p2 is -1 for the single-piece patterns, so only p1 can match there.
                if (p == p1 || p == p2) {
                    return true;
                }
                // A slider line ends at the first occupied square, whatever is on it.
                if (p != Piece.EMPTY || !slide) {
                    break;
                }
                x += step[0];
                y += step[1];
            }
        }
        return false;
    }

    private static boolean onBoard(int x, int y) {
        return x >= 0 && x < 8 && y >= 0 && y < 8;
    }

    /**
     * Threefold repetition: the current position stood at least twice before on the way from the
     * root.
     */
    boolean isDrawRep(GameTree tree) {
        Position pos = new Position(tree.currentPos);
        int count = 1;
        // Goes back from the current node to the root, undoing each move on a copy with the
        // UndoInfo kept in that node. Each earlier position equal to the current one under
        // drawRuleEquals adds one to the count, which starts at 1 for the current position.
        for (GameNode node = tree.currentNode; node.parent != null; node = node.parent) {
            undoMove(pos, node.move, node.ui);
            if (pos.drawRuleEquals(tree.currentPos)) {
                count++;
            }
        }
        return count >= 3;
    }

    boolean isDraw50(GameTree tree) {
        // 100 half-moves are fifty moves by each side.
        return tree.currentPos.getHalfMoveClock() >= 100;
    }

    /**
     * Neither side can mate: bare kings, a single minor piece, or only bishops all on squares of
     * one colour.
     */
    private static boolean isNoMate(Position pos) {
        // Counts both sides' pieces together, and kings are skipped. Any queen, rook or pawn means
        // mate is possible.
        int minors = 0, knights = 0, bishopColors = 0;
        for (int sq = 0; sq < 64; sq++) {
            int type = type(pos.getPiece(sq));
            if (type == Piece.WQUEEN || type == Piece.WROOK || type == Piece.WPAWN) {
                return false;
            } else if (type == Piece.WKNIGHT) {
                minors++;
                knights++;
            } else if (type == Piece.WBISHOP) {
                minors++;
                // Bit 0 marks a bishop on a square with x+y even, which includes a1; bit 1 marks
                // the other colour. Bishops on c1 (sum 2) and f8 (sum 12) give 1, so the position
                // is a draw; 3 means both colours are present.
                bishopColors |= 1 << ((ChessUtil.getSquareX(sq) + ChessUtil.getSquareY(sq)) & 1);
            }
        }
        return minors <= 1 || (knights == 0 && bishopColors != 3);
    }
}
