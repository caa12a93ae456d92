/*
 * Shows a message bar that slides down from above its own position, with a text and up to two
 * action buttons. setText hides both buttons, so callers set the text first and then add actions
 * with setAction0 or setAction1. show animates the bar in and can schedule its own dismissal,
 * while dismiss slides it back up and leaves it invisible.
 */
package org.garlevel.tournament.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.garlevel.tournament.R;

/**
 * Both constructors inflate the same layout into this view, so the child lookups below depend on
 * its ids.
 */
public class CustomSnackbar extends LinearLayout {

    private TextView text;
    private Button action0;
    private Button action1;

    public CustomSnackbar(Context context) {
        this(context, null);
    }

    public CustomSnackbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_snackbar_custom, this);

        text = (TextView) findViewById(R.id.text);
        action0 = (Button) findViewById(R.id.action0);
        action1 = (Button) findViewById(R.id.action1);
    }

    /**
     * Resets the bar to text only by hiding both buttons, which undoes any earlier setAction0 or
     * setAction1 call.
     */
    public void setText(int resId) {
        text.setText(resId);
        action0.setVisibility(GONE);
        action1.setVisibility(GONE);
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
        action0.setVisibility(GONE);
        action1.setVisibility(GONE);
    }

    public void setAction0(int resId, int color, final OnClickListener listener) {
        action0.setText(resId);
        action0.setTextColor(color);
        action0.setOnClickListener(listener);
        action0.setVisibility(VISIBLE);
    }

    public void setAction1(int resId, int color, final OnClickListener listener) {
        action1.setText(resId);
        action1.setTextColor(color);
        action1.setOnClickListener(listener);
        action1.setVisibility(VISIBLE);
    }

    /**
     * The time argument picks the auto-hide: -1 hides 2000 ms after the slide-in ends, 0 hides
     * after 3500 ms, and any other value keeps the bar shown until dismiss() is called.
     */
    public void show(final int time) {
        setVisibility(VISIBLE);
        // Starts one full height above the resting place so the 200 ms animation slides it down to
        // 0.
        setTranslationY(-getHeight());
        animate().setStartDelay(0).translationY(0).setDuration(200)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        if (time == -1)
                            dismiss(2000);
                        else if (time == 0)
                            dismiss(3500);
                    }
                });
    }

    public void dismiss() {
        dismiss(0);
    }

    /**
     * Snaps back to the resting place first, so the slide up always starts from 0 even if show's
     * animation had not finished; the bar ends INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    private void dismiss(final long delay) {
        setTranslationY(0);
        animate().setStartDelay(delay).translationY(-getHeight()).setDuration(200)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        setVisibility(INVISIBLE);
                    }
                });
    }

}
