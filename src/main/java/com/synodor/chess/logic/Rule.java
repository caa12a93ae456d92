package com.synodor.chess.logic;

import java.util.List;

/**
 * Rule is interface specifying the minimum set of methods required for a chess variation.
 *
 * Specifically, the interface methods support:
 *  1. Move to/from move string conversion.
 *  2. Legal move generation.
 *  3. Check determination.
 *  4. Making and undoing moves.
 *  5. Game state determination.
 */
public interface Rule {
    // Returns the game state of the current position of the tree.
    public GameState getGameState(GameTree tree);

    // Converts a move string to a move.
    public Move stringToMove(Position pos, String str);

    // Converts a move to a move string.
    public String moveToString(Position pos, Move move);

    // Returns if a move is valid in the position.
    public boolean isValid(Position pos, Move move);

    // Legal move generation.
    public List<Move> getLegalMoves(Position pos);

    // Check if the side to move is in check.
    public boolean inCheck(Position pos);

    // Returns the variant tag of the rule.
    public String getVariantTag();

    // Returns true if it matches the tag of this variation, case insensitive.
    public boolean isVariantTag(String tag);

    // Fixes up the position for this variation.
    public void fixup(Position pos);

    // Makes/undoes a move on the position, using ui to hold the undo information.
    public Position makeMove(Position pos, Move move, UndoInfo ui);
    /**
     * undoMove reverses makeMove for the same move and reads the UndoInfo that makeMove filled.
     * RuleChess960, for example, recognises a castle by ui.capturedPiece being the mover's own
     * rook.
     */
    public Position undoMove(Position pos, Move move, UndoInfo ui);

}
