/*
 * Adapts the standard rules to Chess960 back ranks. Castle rights hold the square of the rook a
 * side may castle with, or -1, and a castle move is encoded as the king moving onto that rook.
 * fixupCastle turns plain castle flags into those rook squares, and addCastleMoves generates the
 * king-onto-rook moves. The string methods map such moves to and from O-O and O-O-O.
 * makeCastleMove puts king and rook on the fixed c/d or g/f squares, and undoCastleMove puts them
 * back.
 */
package com.synodor.chess.logic;

import java.util.List;

/**
 * RuleChess960 is an utility class provides methods to generate legal moves
 * of a Position under the rule of Chess960. In Chess960, the back ranks of
 * white and black could be different from the standard chess, with the king
 * between two rooks.
 */
class RuleChess960 extends RuleStandard {
    @Override
    public void fixupCastle(Position pos) {
        int wKingSq = getKingSq(pos, true);
        int bKingSq = getKingSq(pos, false);
        // A nonnegative right is reset to -1 and kept only if a rook is found scanning from the
        // corner toward the king, and only if the king is strictly between the a and h files.
        // Example: white king f1 (5), rooks b1 (1) and h1 (7) gives a1Castle 1 and h1Castle 7.
        if (pos.a1Castle >= 0) {
            pos.a1Castle = -1;
            // First rook from a1 towards the King
            if (wKingSq > 0 && wKingSq < 7) {
                for (int i = 0; i < wKingSq; i++) {
                    if (pos.getPiece(i) == Piece.WROOK) {
                        pos.a1Castle = i;
                        break;
                    }
                }
            }
        }
        if (pos.h1Castle >= 0) {
            pos.h1Castle = -1;
            if (wKingSq > 0 && wKingSq < 7) {
                // First rook from h1 towards the King
                for (int i = 7; i > wKingSq; i--) {
                    if (pos.getPiece(i) == Piece.WROOK) {
                        pos.h1Castle = i;
                        break;
                    }
                }
            }
        }
        if (pos.a8Castle >= 0) {
            pos.a8Castle = -1;
            // First rook from a8 towards the King
            if (56 < bKingSq && bKingSq < 63) {
                for (int i = 56; i < bKingSq; i++) {
                    if (pos.getPiece(i) == Piece.BROOK) {
                        pos.a8Castle = i;
                        break;
                    }
                }
            }
        }
        if (pos.h8Castle >= 0) {
            pos.h8Castle = -1;
            if (56 < bKingSq && bKingSq < 63) {
                // First rook from h8 towards the King
                for (int i = 63; i > bKingSq; i--) {
                    if (pos.getPiece(i) == Piece.BROOK) {
                        pos.h8Castle = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void castleMoveToString(StringBuilder ret, Position pos, Move move) {
        // Only a king landing on its own rook counts as a castle. The rook square is compared with
        // the stored rights to pick O-O-O or O-O, and nothing is appended for any other move.
        if (pos.getPiece(move.getFrom()) == Piece.WKING && pos.getPiece(move.getTo()) == Piece.WROOK) {
            if (move.getTo() == pos.a1Castle) {
                ret.append("O-O-O");
            } else if (move.getTo() == pos.h1Castle) {
                ret.append("O-O");
            }
        } else if (pos.getPiece(move.getFrom()) == Piece.BKING && pos.getPiece(move.getTo()) == Piece.BROOK) {
            if (move.getTo() == pos.a8Castle) {
                ret.append("O-O-O");
            } else if (move.getTo() == pos.h8Castle) {
                ret.append("O-O");
            }
        }
    }

    @Override
    void stringToShortCastleMove(Position pos, MoveInfo mi) {
        boolean wtm = pos.whiteMove();
        mi.piece = wtm ? Piece.WKING : Piece.BKING;
        mi.promPiece = 0;
        mi.fromX = getKingSq(pos, wtm) % 8;
        // The target file is the castling rook's file, because castle moves go onto the rook
        // square; h1Castle 7 gives toX 7.
        mi.toX = (wtm ? pos.h1Castle : pos.h8Castle) % 8;
        mi.fromY = mi.toY = wtm ? 0 : 7;
    }

    @Override
    void stringToLongCastleMove(Position pos, MoveInfo mi) {
        boolean wtm = pos.whiteMove();
        mi.piece = wtm ? Piece.WKING : Piece.BKING;
        mi.promPiece = 0;
        mi.fromX = getKingSq(pos, wtm) % 8;
        mi.toX = (wtm ? pos.a1Castle : pos.a8Castle) % 8;
        mi.fromY = mi.toY = wtm ? 0 : 7;
    }

    @Override
    public void addCastleMoves(Position pos, int x, int y, List<Move> moveList) {
        boolean wtm = pos.whiteMove();
        int sq = ChessUtil.getSquare(x, y);
        int p = pos.getPiece(sq);

        // Check if king is on it's home rank.
        if (p != (wtm ? Piece.WKING : Piece.BKING) || y != (wtm ? 0 : 7)) {
            return;
        }
        int aCastle = (wtm ? pos.getA1Castle() : pos.getA8Castle());
        int hCastle = (wtm ? pos.getH1Castle() : pos.getH8Castle());
        if (aCastle >= 0) {
            boolean enable = true;
            // Long castle puts the king on c (y*8+2) and the rook on d (y*8+3), so every square
            // from the lower of rook and c to the higher of king and d must be empty apart from
            // the king and rook. Example: king b1 (1), rook a1 (0) checks squares 0 to 3, so c1
            // and d1 must be empty.
            int min = Math.min(aCastle, y * 8 + 2);
            int max = Math.max(sq, y * 8 + 3);
            // Checks if there is anything blocking King/rook from landing.
            for (int s = min; s <= max; s++) {
                if (pos.getPiece(s) != 0 && s != sq && s != aCastle) {
                    enable = false;
                    break;
                }
            }
            // Checks if castle move will make King move pass through
            // a square under attack.
            if (enable) {
                // The king's path from its own square to c is checked inclusively, so a king in
                // check or crossing an attacked square cannot castle; a king on f1 tests squares 2
                // to 5.
                min = Math.min(sq, y * 8 + 2);
                max = Math.max(sq, y * 8 + 2);
                for (int s = min; s <= max; s++) {
                    if (sqAttacked(pos, s)) {
                        enable = false;
                        break;
                    }
                }
            }
            if (enable)
                moveList.add(Move.create(sq, aCastle, 0));
        }
        if (hCastle >= 0) {
            boolean enable = true;
            // Short castle mirrors this, with the king landing on g (y*8+6) and the rook on f
            // (y*8+5).
            int min = Math.min(sq, y * 8 + 5);
            int max = Math.max(hCastle, y * 8 + 6);
            for (int s = min; s <= max; s++) {
                if (pos.getPiece(s) != 0 && s != sq && s != hCastle) {
                    enable = false;
                    break;
                }
            }
            if (enable) {
                min = Math.min(sq, y * 8 + 6);
                max = Math.max(sq, y * 8 + 6);
                for (int s = min; s <= max; s++) {
                    if (sqAttacked(pos, s)) {
                        enable = false;
                        break;
                    }
                }
            }
            if (enable)
                moveList.add(Move.create(sq, hCastle, 0));
        }
    }

    @Override
    public boolean makeCastleMove(Position pos, Move move, UndoInfo ui) {
        boolean wtm = pos.whiteMove();
        int p = pos.getPiece(move.getFrom());
        int capP = pos.getPiece(move.getTo());
        int ck = wtm ? Piece.WKING : Piece.BKING;
        int cr = wtm ? Piece.WROOK : Piece.BROOK;
        boolean ok = false;

        // Both squares are cleared before placing, so when a landing square is the king's or
        // rook's starting square nothing is lost. False means the move is not a castle.
        if (p == ck && capP == cr) {
            pos.setPiece(move.getFrom(), Piece.EMPTY);
            pos.setPiece(move.getTo(), Piece.EMPTY);
            int f = move.getFrom(), t = move.getTo();
            // On a short castle the rook lies to the king's right, so from < to selects it.
            if (f < t) {
                // Short castle.
                pos.setPiece(wtm ? 6 : 62, ck);
                pos.setPiece(wtm ? 5 : 61, cr);
            } else {
                // Long castle.
                pos.setPiece(wtm ? 2 : 58, ck);
                pos.setPiece(wtm ? 3 : 59, cr);
            }
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean undoCastleMove(Position pos, Move move, UndoInfo ui) {
        boolean wtm = pos.whiteMove();
        int ck = wtm ? Piece.WKING : Piece.BKING;
        int cr = wtm ? Piece.WROOK : Piece.BROOK;
        boolean ok = false;

        // A castle is recognized by the recorded captured piece being the side's own rook, since
        // the move's target square held that rook.
        if (ui.capturedPiece == cr) {
            // Landing squares are emptied before king and rook are restored, so starting squares
            // that coincide with them end up correct. Example: king c1 (2), rook a1 (0), long
            // castle: c1 and d1 are cleared, then the king returns to c1 and the rook to a1.
            if (ChessUtil.getSquareY(move.getFrom()) == 0) {
                if (move.getTo() < move.getFrom()) {
                    // White long castle.
                    pos.setPiece(2, Piece.EMPTY);
                    pos.setPiece(3, Piece.EMPTY);
                } else {
                    // White short castle.
                    pos.setPiece(5, Piece.EMPTY);
                    pos.setPiece(6, Piece.EMPTY);
                }
            } else {
                if (move.getTo() < move.getFrom()) {
                    // Black long castle.
                    pos.setPiece(58, Piece.EMPTY);
                    pos.setPiece(59, Piece.EMPTY);
                } else {
                    // Black short castle.
                    pos.setPiece(61, Piece.EMPTY);
                    pos.setPiece(62, Piece.EMPTY);
                }
            }
            // Restore King and Rook to original position.
            pos.setPiece(move.getFrom(), ck);
            pos.setPiece(move.getTo(), cr);
            ok = true;
        }
        return ok;
    }

    /**
     * The first tag is the canonical name. Matching ignores case; the parent's tags are not this
     * variant's.
     */
    private String[] TAGS = {"Chess960", "Fischerandom"};
    @Override
    public String getVariantTag() {
        return TAGS[0];
    }

    @Override
    public boolean isVariantTag(String tag) {
        // equalsIgnoreCase returns false for null, so a null tag matches no entry.
        for (String t : TAGS) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

}
