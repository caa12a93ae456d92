/*
 * Full-screen viewer for a Bitmap passed in the intent. It uses the crop library's view with every
 * cropping visual turned off, so the screen is only a zoomable image. init animates the view from
 * a point and size given by the caller out to its full layout. Leaving through the exit button,
 * the home icon or back plays a fade, and nothing is returned to the caller.
 */
package com.synodor.library.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.MenuItem;
import android.view.View;

import com.synodor.library.R;
import com.synodor.library.base.LibBaseActivity;
import com.synodor.library.util.ContextUtil;
import com.kevin.crop.view.GestureCropImageView;
import com.kevin.crop.view.OverlayView;
import com.kevin.crop.view.UCropView;

public class ImageViewerFullScreenDialog extends LibBaseActivity {

    private View btnExit;
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    /**
     * x and y give the point the image grows from, and width and height the size it starts at. All
     * four use the same units as ContextUtil.width and ContextUtil.height.
     */
    public static void start(Activity activity, Bitmap bitmap, float x, float y,int width, int height, boolean circle) {
        Intent intent = new Intent(activity, ImageViewerFullScreenDialog.class);
        intent.putExtra("bitmap", bitmap);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("circle", circle);
        activity.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.dialog_image_viewer);
        cropView = (UCropView) findViewById(R.id.cropView);
        btnExit = findViewById(R.id.btnExit);
    }

    @Override
    public void setView() {
        super.setView();

        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        cropImageView.setPadding(0, 0, 0, 0);
        // A zero dim colour with no frame and no grid leaves only the image; zoom stays on and
        // rotation off.
        overlayView.setDimmedColor(0);
        overlayView.setOvalDimmedLayer(false);
        overlayView.setShowCropFrame(false);
        overlayView.setShowCropGrid(false);

        Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        cropImageView.setImageBitmap(bitmap);
        // The aspect ratio and the maximum size come from the bitmap itself, so the whole image
        // fits the frame at its own size. Example: 800 by 600 gives 1.333.
        cropImageView.setTargetAspectRatio(1F * width / height);
        cropImageView.setMaxResultImageSizeX(width);
        cropImageView.setMaxResultImageSizeY(height);
    }

    @Override
    public void init() {
        super.init();

        float x = getIntent().getFloatExtra("x", 0F);
        float y = getIntent().getFloatExtra("y", 0F);
        int width = getIntent().getIntExtra("width", 0);
        int height = getIntent().getIntExtra("height", 0);
        // The start scale is the larger of the two size ratios. Example: a width of 216 against
        // 1080 gives 0.2 and a height of 192 against 1920 gives 0.1, so the scale is 0.2.
        float scale = Math.max((float)width / ContextUtil.width, (float)height / ContextUtil.height);

        // The start offsets measure x from half of ContextUtil.width, and y from half of
        // ContextUtil.height less 25 dp. All four animators end at zero translation and scale 1,
        // the view's own layout.
        Animator translationX = ObjectAnimator.ofFloat(cropView, "translationX",
                x - ContextUtil.width / 2, 0.0F);
        Animator translationY = ObjectAnimator.ofFloat(cropView, "translationY",
                y - (ContextUtil.height - 25 * ContextUtil.dp) / 2, 0.0F);
        Animator scaleX = ObjectAnimator.ofFloat(cropView, "scaleX", scale, 1.0F);
        Animator scaleY = ObjectAnimator.ofFloat(cropView, "scaleY", scale, 1.0F);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(400);
        set.setInterpolator(new LinearOutSlowInInterpolator());
        set.playTogether(translationX, translationY, scaleX, scaleY);
        set.start();
    }

    @Override
    public void setListener() {
        super.setListener();
        btnExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnExit.getId()) {
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // This runs after super.onBackPressed has finished the activity, so the fade replaces the
        // default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
