/*
 * Interface for drawing a piece by number and looking up its drawable resource.
 */
package com.synodor.chess.board;

import android.graphics.Canvas;

public interface ChessStyle {
    void drawPiece(Canvas canvas, int piece, float left, float top, float size);

    int getResourceId(int piece);
}
