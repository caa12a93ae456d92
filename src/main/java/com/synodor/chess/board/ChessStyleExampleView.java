/*
 * Preview view that draws a ChessStyle's twelve pieces in two rows of six; setStyle stores the
 * style and invalidates so onDraw repaints with it, and a null style draws nothing.
 */
package com.synodor.chess.board;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ChessStyleExampleView extends View {
    private ChessStyle style;

    public ChessStyleExampleView(Context context) {
        super(context);
    }

    public ChessStyleExampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(ChessStyle style) {
        this.style = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (style != null) {
            // Cells are 32 dp; at density 2 that is 64 px, so piece 4 (i = 3) draws at x 192 in
            // the top row and piece 10 below it at y 64.
            float size = 32 * getResources().getDisplayMetrics().density;
            for (int i = 0; i < 6; i++) {
                style.drawPiece(canvas, i + 1, i * size, 0f, size);
                style.drawPiece(canvas, i + 7, i * size, size, size);
            }
        }
    }
}
