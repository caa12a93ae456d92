/*
 * Full-screen crop screen that a caller starts for a result, passing an image Uri, a target File,
 * output width and height, and a compress format as intent extras. setView loads the image into
 * the crop view and sets the frame's aspect ratio and maximum output size from width and height. A
 * tap on the floating button crops the image, writes it into the file and finishes with RESULT_OK.
 * The result intent carries no data, so the caller reads the image back from the File it supplied.
 * Back and the close icon finish with RESULT_CANCELED.
 */
package com.synodor.library.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.synodor.library.R;
import com.synodor.library.base.LibBaseActivity;
import com.synodor.library.util.FileUtil;
import com.kevin.crop.util.BitmapLoadUtils;
import com.kevin.crop.view.GestureCropImageView;
import com.kevin.crop.view.OverlayView;
import com.kevin.crop.view.UCropView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageCutFullScreenDialog extends LibBaseActivity {

    private FloatingActionButton button;

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;

    /**
     * Passes theme -1, which setTheme treats as "keep the activity's default theme".
     */
    public static void start(Activity activity, int requestCode, Uri inputUri, File outputFile,
                             int width, int height, Bitmap.CompressFormat format) {
        start(activity, requestCode, -1, inputUri, outputFile, width, height, format);
    }

    public static void start(Activity activity, int requestCode, int theme, Uri inputUri, File outputFile,
                             int width, int height, Bitmap.CompressFormat format) {
        // These extra keys must match the keys read in setTheme, setView and onClick; the File and
        // the CompressFormat travel as Serializable extras.
        Intent intent = new Intent(activity, ImageCutFullScreenDialog.class);
        intent.putExtra("theme", theme);
        intent.putExtra("inputUri", inputUri);
        intent.putExtra("outputFile", outputFile);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("format", format);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setTheme() {
        // Only a real resource id replaces the theme; -1 means none was given.
        int theme = getIntent().getIntExtra("theme", -1);
        if (theme != -1) {
            setTheme(theme);
        }
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.dialog_image_cut);
        button = (FloatingActionButton) findViewById(R.id.button);
        cropView = (UCropView) findViewById(R.id.cropView);
    }

    @Override
    public void setView() {
        super.setView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Allows zoom but not rotation, and draws a dark translucent dim outside a visible frame
        // with no grid.
        cropImageView.setScaleEnabled(true);
        cropImageView.setRotateEnabled(false);
        overlayView.setDimmedColor(0xaa000000);
        overlayView.setOvalDimmedLayer(false);
        overlayView.setShowCropFrame(true);
        overlayView.setShowCropGrid(false);
        // If the image can't be loaded, the screen closes at once rather than showing an empty
        // cropper.
        try {
            cropImageView.setImageUri(getIntent().getParcelableExtra("inputUri"));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // Missing size extras fall back to 120 x 120, which gives a square frame. Example: 300 and
        // 200 give an aspect ratio of 1.5 and cap the cropped bitmap at 300 by 200 pixels.
        int width = getIntent().getIntExtra("width", 120);
        int height = getIntent().getIntExtra("height", 120);
        cropImageView.setTargetAspectRatio((float) width / height);
        cropImageView.setMaxResultImageSizeX(width);
        cropImageView.setMaxResultImageSizeY(height);
    }

    @Override
    public void setListener() {
        super.setListener();
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == button.getId()) {
                // If cropping throws, the bitmap of the view as it is shown is saved instead, so a
                // tap still produces a file.
                Bitmap bitmap;
                try {
                    bitmap = cropImageView.cropImage();
                } catch (Exception e) {
                    bitmap = cropImageView.getViewBitmap();
                    e.printStackTrace();
                }
                File file = (File) getIntent().getSerializableExtra("outputFile");
                // The file is created before the stream opens. A path that still can't be opened
                // throws FileNotFoundException into the catch below.
                FileUtil.createFile(file);
                OutputStream outputStream = new FileOutputStream(file);
                // Quality 100 is the maximum for lossy formats, and PNG ignores it. The bitmap is
                // recycled right after compressing, so it must not be used again.
                bitmap.compress((Bitmap.CompressFormat) getIntent().getSerializableExtra("format"), 100, outputStream);
                bitmap.recycle();
                BitmapLoadUtils.close(outputStream);
                setResult(RESULT_OK);
                finish();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The caller gets RESULT_CANCELED: nothing was saved.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled. Only the home (close) icon acts, and it goes
        // through onBackPressed so the result is cancelled.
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
        // The result is set before super finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
