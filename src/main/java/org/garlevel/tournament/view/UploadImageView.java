/*
 * Shows an upload slot that moves through five states: empty with an example image and button,
 * uploading with overlay, hint and progress, failed with a red-tinted hint and a retry button,
 * complete showing only the image, and complete-pressed with overlay and button. setState sets
 * every child's visibility for a state, and the two animate methods fade the overlay between the
 * complete states. A click on the view toggles between those two states, and the embedding screen
 * drives the rest through setState, setProgress and the button listener.
 */
package org.garlevel.tournament.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.garlevel.tournament.R;

/**
 * Display example image and uploading/uploaded user image.
 *
 * Contain:
 * Image view,
 * Text hint,
 * Example image view,
 * Uploading button,
 * Upload progress bar.
 *
 * Show "STATE_UPLOAD" when user image
 * is being uploaded.
 * Show "STATE_FAILURE" when user upload image
 * failed.
 * Show "STATE_COMPLETE" when user image
 * is already uploaded.
 *
 * User can click on the view to toggle the overlay once
 * the upload is complete, and press on uploading button to upload image.
 *
 */
public class UploadImageView extends RelativeLayout {

    /**
     * The values are plain ints, and setState switches on them; any other value is stored but
     * changes only the hint color.
     */
    public static final int STATE_EMPTY = 0;
    public static final int STATE_UPLOAD = 1;
    public static final int STATE_FAILURE = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_COMPLETE_PRESS = 4;

    private View translucent;
    private ImageView image;
    private ImageView imgExp;
    private Button button;
    private TextView txtHint;
    private ProgressBar progress;
    /**
     * Read by the click listener, so it must hold the state the view last showed.
     */
    private int state = STATE_EMPTY;

    public UploadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_upload_image, this);

        image = (ImageView) findViewById(R.id.image);
        imgExp = (ImageView) findViewById(R.id.imgExp);
        button = (Button) findViewById(R.id.button);
        txtHint = (TextView) findViewById(R.id.txtHint);
        progress = (ProgressBar) findViewById(R.id.progress);
        translucent = findViewById(R.id.translucent);

        // Clicks do nothing outside the two complete states, so the overlay cannot be toggled
        // while empty, uploading or failed.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_COMPLETE)
                    animateCompleteFadeIn();
                else if (state == STATE_COMPLETE_PRESS)
                    animateCompleteFadeOut();
            }
        });
    }

    public UploadImageView(Context context) {
        this(context, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        // Dims the whole view to 60% alpha when disabled, and the inner button is disabled along
        // with it.
        setAlpha(enabled ? 1f : 0.6f);
    }

    public int getState() {
        return state;
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Max is set before progress so a value above the old max is not clamped; for example, with
     * max 100, setProgress(150, 200) gives 150 of 200.
     */
    public void setProgress(int curr, int max) {
        progress.setMax(max);
        progress.setProgress(curr);
    }

    public void setHintText(int resId) {
        txtHint.setText(resId);
    }

    public void setButtonText(int resId) {
        button.setText(resId);
    }

    public void setImageExample(int resId) {
        imgExp.setImageResource(resId);
    }

    public void setImage(File file) {
        // Decodes the whole file at full size on the calling thread.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        image.setImageBitmap(bitmap);
    }

    public void setState(int state) {
        this.state = state;
        // Resets the hint color on every call, so the failure tint set below does not carry over
        // to the next state.
        txtHint.setTextColor(getResources().getColor(R.color.primary_text_dark));
        switch (state) {
            case STATE_EMPTY:
                imgExp.setVisibility(VISIBLE);
                button.setVisibility(VISIBLE);
                translucent.setVisibility(GONE);
                txtHint.setVisibility(GONE);
                progress.setVisibility(GONE);
                break;
            case STATE_UPLOAD:
                imgExp.setVisibility(GONE);
                button.setVisibility(GONE);
                translucent.setVisibility(VISIBLE);
                txtHint.setVisibility(VISIBLE);
                progress.setVisibility(VISIBLE);
                break;
            case STATE_FAILURE:
                imgExp.setVisibility(GONE);
                button.setVisibility(VISIBLE);
                translucent.setVisibility(VISIBLE);
                txtHint.setVisibility(VISIBLE);
                progress.setVisibility(GONE);
                txtHint.setTextColor(getResources().getColor(R.color.lost));
                break;
            case STATE_COMPLETE:
                imgExp.setVisibility(GONE);
                button.setVisibility(GONE);
                translucent.setVisibility(GONE);
                txtHint.setVisibility(GONE);
                progress.setVisibility(GONE);
                break;
            case STATE_COMPLETE_PRESS:
                imgExp.setVisibility(GONE);
                button.setVisibility(VISIBLE);
                translucent.setVisibility(VISIBLE);
                txtHint.setVisibility(GONE);
                progress.setVisibility(GONE);
                break;
        }
    }

    public void animateCompleteFadeOut() {
        // Switching to the complete state first hides the button at once, and the overlay is then
        // made visible again only so it can fade out.
        setState(STATE_COMPLETE);

        translucent.setVisibility(VISIBLE);
        translucent.setAlpha(1f);
        translucent.animate().alpha(0f).setDuration(200)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs setState again once the fade ends, hiding the overlay so that a
                        // fully transparent view is not left covering the image.
                        setState(STATE_COMPLETE);
                    }
                });
    }

    /**
     * The state changes to STATE_COMPLETE_PRESS only when the 200 ms fade ends, so a second click
     * during the fade finds STATE_COMPLETE and starts this fade-in again.
     */
    public void animateCompleteFadeIn() {

        translucent.setVisibility(VISIBLE);
        translucent.setAlpha(0f);
        translucent.animate().alpha(1f).setDuration(200)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setState(STATE_COMPLETE_PRESS);
                    }
                });

        button.setVisibility(VISIBLE);
        button.setAlpha(0f);
        button.setScaleX(0.5f);
        button.setScaleY(0.5f);
        // The button grows from half size to full size while fading in, over the same 200 ms as
        // the overlay, and has no end listener because the final setState shows it anyway.
        button.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200)
                .setInterpolator(new LinearOutSlowInInterpolator());

    }
}
