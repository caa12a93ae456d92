package com.synodor.chess.logic;

import java.util.List;

/**
 * RulePawn is an utility class provides methods to generate legal moves
 * of a Position under the rule of the pawn game, which ends when a pawn is
 * promoted or the side to move has no pieces left.
 */
public class RulePawn extends RuleStandard {
    /**
     * The pawn game has no castling, so all rights are cleared.
     */
    @Override
    void fixupCastle(Position pos) {
        pos.a1Castle = -1;
        pos.h1Castle = -1;
        pos.a8Castle = -1;
        pos.h8Castle = -1;
    }

    /**
     * With no check rule, moves that leave the king attacked stay legal.
     */
    @Override
    List<Move> removeIllegalMoves(Position pos, List<Move> moveList) {
        // No check rule, no removing.
        return moveList;
    }

    @Override
    public boolean inCheck(Position pos) {
        return false;
    }

    /**
     * Checks run in this order: a hasUp move just played, an empty side to move, no legal moves,
     * repetition, then the 50-move rule.
     */
    @Override
    public GameState getGameState(GameTree tree) {
        GameState state;
        Move move = tree.currentNode.move;
        if (move != null && move.hasUp()) {
            // A pawn has been promoted.
            return GameState.PAWN_UP;
        }
        Position pos = new Position(tree.currentPos);
        if (isEmpty(pos, pos.whiteMove())) {
            // The side to move doesn't have any piece left.
            return GameState.KILL_ALL;
        } else {
            // The side to move has no legal move.
            List<Move> moves = getLegalMoves(pos);
            if (moves.isEmpty()) {
                return GameState.STALEMATE;
            }
            state = !isDrawRep(tree) ? GameState.ALIVE : GameState.DRAW_REP;
            if (state == GameState.ALIVE && isDraw50(tree)) {
                state = GameState.DRAW_50;
            }
        }
        return state;
    }

    /**
     * Returns true when the given side has no piece on any square.
     */
    private boolean isEmpty(Position pos, boolean white) {
        for (int i = 0; i < 64; i++) {
            if (white ? Piece.isWhite(pos.getPiece(i)) : Piece.isBlack(pos.getPiece(i))) {
                return false;
            }
        }
        return true;
    }

    private String[] TAGS = {"Pawn"};
    @Override
    public String getVariantTag() {
        return TAGS[0];
    }

    @Override
    public boolean isVariantTag(String tag) {
        for (String t : TAGS) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }
}
