/*
 * Draws pieces from an array of vector drawable IDs, where piece value p uses entry p-1. Each
 * VectorDrawableCompat is inflated on first draw and kept in a twelve-slot array for reuse; values
 * outside 1 to 12 draw nothing.
 */
package com.synodor.chess.board;

import android.content.Context;
import android.graphics.Canvas;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ChessStyleVector implements ChessStyle {
    private int[] resIds;
    private VectorDrawableCompat[] drawables;
    private Context context;

    public ChessStyleVector(Context context, int[] resIds) {
        this.context = context;
        this.resIds = resIds;
        this.drawables = new VectorDrawableCompat[12];
    }

    @Override
    public int getResourceId(int piece) {
        int index = piece - 1;
        return index >= 0 && index < drawables.length ? resIds[index] : 0;
    }

    @Override
    public void drawPiece(Canvas canvas, int piece, float left, float top, float size) {
        int index = piece - 1;
        if (index >= 0 && index < drawables.length) {
            if (drawables[index] == null) {
                drawables[index] = VectorDrawableCompat.create(context.getResources(), resIds[index], null);
            }
            drawables[index].setBounds(0, 0, (int) size, (int) size);
            // Bounds sit at the origin, so the canvas is shifted to left, top for the draw and
            // shifted back so later drawing on the same canvas is unaffected.
            canvas.translate(left, top);
            drawables[index].draw(canvas);
            canvas.translate(-left, -top);
        }
    }
}
