/*
 * Callback interface for turn changes, moves made, the end of undo and redo steps, and scale
 * changes.
 */
package com.synodor.chess.board;

import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;

public interface OnBoardEventListener {
    void onTurn(boolean fromHuman);

    void onRedoMoveEnd(Position lastP, Move move, Position p);

    void onMakeMove(Move move);

    void onUndoMoveEnd(Position lastP, Move lastMove, Position p);

    void onScale(int scale);
}
