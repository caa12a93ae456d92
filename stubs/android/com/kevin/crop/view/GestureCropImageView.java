/*
 * Stand-in for the image-crop library, which no registry serves. See UCropView.
 */
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows the image centred and scaled so that it just covers the crop frame, and crops the part of
 * it that the frame covers.
 */
public class GestureCropImageView extends ImageView {
    OverlayView overlay;
    private Bitmap bitmap;
    private float targetAspectRatio = 1f;
    private int maxResultWidth = Integer.MAX_VALUE;
    private int maxResultHeight = Integer.MAX_VALUE;

    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /** Scales the image to just cover the frame that the overlay draws, centred as the frame is. */
    private void fitToFrame() {
        Drawable image = getDrawable();
        if (image == null || getWidth() == 0 || image.getIntrinsicWidth() <= 0) {
            return;
        }
        RectF frame = OverlayView.frame(getWidth(), getHeight(), targetAspectRatio);
        float width = image.getIntrinsicWidth(), height = image.getIntrinsicHeight();
        float scale = Math.max(frame.width() / width, frame.height() / height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - width * scale / 2, frame.centerY() - height * scale / 2);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToFrame();
    }

    /**
     * The image stays centred here: gestures neither scale nor rotate it.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
    }

    public void setRotateEnabled(boolean rotateEnabled) {
    }

    /**
     * Loads the image at the uri (a file or content uri); throws if it cannot be read.
     */
    public void setImageUri(Uri uri) throws Exception {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            Bitmap loaded = BitmapFactory.decodeStream(in);
            if (loaded == null) {
                throw new Exception("no image at " + uri);
            }
            setImageBitmap(loaded);
        } finally {
            in.close();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        fitToFrame();
    }

    public void setTargetAspectRatio(float ratio) {
        targetAspectRatio = ratio;
        if (overlay != null) {
            overlay.setTargetAspectRatio(ratio);
        }
        fitToFrame();
    }

    public void setMaxResultImageSizeX(int width) {
        maxResultWidth = width;
    }

    public void setMaxResultImageSizeY(int height) {
        maxResultHeight = height;
    }

    /**
     * The largest centred part of the image with the target aspect ratio, scaled down to the
     * maximum result size.
     */
    public Bitmap cropImage() {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int cropWidth = width, cropHeight = Math.round(width / targetAspectRatio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * targetAspectRatio);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        float scale = Math.min(1f, Math.min((float) maxResultWidth / cropWidth, (float) maxResultHeight / cropHeight));
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }
        return cropped;
    }

    /**
     * A copy of the whole image as shown.
     */
    public Bitmap getViewBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
