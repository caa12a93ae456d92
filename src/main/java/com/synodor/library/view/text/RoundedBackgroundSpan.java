/*
 * Replaces the spanned text with a chip: getSize tells the layout the text's width plus padding on
 * both sides, and draw paints the rounded rectangle at that width from the line's top to bottom,
 * then the text over it.
 */
package com.synodor.library.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text in textColor on a rounded rectangle of bgColor.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int bgColor;
    private final int textColor;
    private final float radius;
    private final float padding;

    public RoundedBackgroundSpan(Context context, int bgColor, int textColor) {
        this.bgColor = bgColor;
        this.textColor = textColor;
        float density = context.getResources().getDisplayMetrics().density;
        // Corner radius of 4dp and side padding of 2dp, in pixels; at density 2 they are 8px and
        // 4px.
        radius = 4 * density;
        padding = 2 * density;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text 50px wide with 4px padding reserves 58px; fm is left untouched, so the line keeps
        // the font's height.
        return Math.round(paint.measureText(text, start, end) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the text, so its colour is restored after drawing
        // for the text that follows.
        int color = paint.getColor();
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * padding, bottom);
        paint.setColor(bgColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        paint.setColor(color);
    }
}
