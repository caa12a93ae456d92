/*
 * Shows a CircularProgressDrawable with an arrow as the view's image and passes each call straight
 * to it: a pull gesture sets the trimmed arc and its rotation, then start and stop run and halt
 * the drawable's own spinning animation.
 */
package com.synodor.library.view.refresh;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The material refresh spinner: an arc that can be trimmed and turned while pulled, and spins once
 * started.
 */
public class CircleProgressView extends ImageView {
    private final CircularProgressDrawable drawable;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = new CircularProgressDrawable(context);
        // DEFAULT picks the drawable's standard ring size and stroke width.
        drawable.setStyle(CircularProgressDrawable.DEFAULT);
        drawable.setArrowEnabled(true);
        setImageDrawable(drawable);
    }

    public void setColorSchemeColors(int... colors) {
        drawable.setColorSchemeColors(colors);
    }

    public void setStartEndTrim(float start, float end) {
        // Start and end are fractions of a turn, 0 to 1; 0 and 0.8 draws an arc over most of the
        // circle.
        drawable.setStartEndTrim(start, end);
    }

    public void setProgressRotation(float rotation) {
        // Also a fraction of a turn, so 0.5 turns the arc halfway round.
        drawable.setProgressRotation(rotation);
    }

    public void start() {
        drawable.start();
    }

    public void stop() {
        drawable.stop();
    }
}
