/*
 * Square view holding a 64-entry array of piece values and drawing it through
 * BoardDrawUtil.drawChess with the current BoardStyle. Callers change squares with setSquares,
 * setSquare and clear; neither these nor setStyle call invalidate, so the new state shows on the
 * next redraw.
 */
package com.synodor.chess.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class ChessView extends View {
    private int[] squares = new int[64];
    private BoardStyle style;
    private Paint paint;
    private int size;

    public ChessView(Context context) {
        this(context, null);
    }

    public ChessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
    }

    public void setStyle(BoardStyle style) {
        this.style = style;
    }

    public void setSquares(int[] squares) {
        // Copies exactly 64 values, so a shorter source array throws; later changes to the
        // caller's array do not affect this view.
        System.arraycopy(squares, 0, this.squares, 0, 64);
    }

    public void setSquare(int sq, int piece) {
        squares[sq] = piece;
    }

    public void clear() {
        setTranslationX(0f);
        setTranslationY(0f);
        Arrays.fill(this.squares, 0);
    }

    public void clear(int sq) {
        this.squares[sq] = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // The smaller default side becomes the board edge, e.g. 1080 by 1500 gives 1080, and both
        // dimensions are then fixed to it with EXACTLY specs.
        size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChessView(canvas, paint, size, style);
    }

    public void drawChessView(Canvas canvas, Paint paint, int size, BoardStyle style) {
        BoardDrawUtil.drawChess(canvas, paint, squares, 0, 0, size, style);
    }
}
