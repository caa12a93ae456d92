/*
 * Builds File paths under external storage for the app's saved files: event pages, PGN game files,
 * images and camera photos. init fills the directory fields from string resources. Each getter
 * first calls init if the directory it needs is still null, then creates the parent directory and
 * returns the File. The getters never create the file itself, so callers write it.
 */
package org.garlevel.tournament.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import com.synodor.library.util.FileUtil;

import java.io.File;

import org.garlevel.tournament.R;
import org.garlevel.tournament.event.EventEntry;

public class PgnFileUtil {

    public static final String PGN_TYPE = ".pgn";

    public static final String JPG_TYPE = ".jpg";

    public static final String PNG_TYPE = ".png";

    /**
     * These stay null until init runs, and every getter depends on them.
     */
    public static File SD_DIRECTORY;
    public static File APP_DIRECTORY;
    public static File PGN_DIRECTORY;
    public static File IMAGE_DIRECTORY;
    public static File CAMERA_DIRECTORY;

    public static void init(Context context) {
        SD_DIRECTORY = Environment.getExternalStorageDirectory();
        APP_DIRECTORY = new File(SD_DIRECTORY.getPath() + File.separator + context.getString(R.string.app_name));
        PGN_DIRECTORY = new File(APP_DIRECTORY.getPath() + File.separator + context.getString(R.string.directory_pgn));
        IMAGE_DIRECTORY = new File(APP_DIRECTORY.getPath() + File.separator + context.getString(R.string.directory_image));
        // The camera directory sits under the shared DCIM folder rather than under APP_DIRECTORY.
        CAMERA_DIRECTORY = new File(SD_DIRECTORY.getPath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.directory_camera));
    }

    public static File getEventFile(Context context, EventEntry event) {
        if (APP_DIRECTORY == null) init(context);
        // The event file is named by event id with an .html extension and placed directly in
        // APP_DIRECTORY, not in a subfolder.
        File file = new File(APP_DIRECTORY.getPath() + File.separator + event.getId() + ".html");
        FileUtil.createDirectory(file.getParentFile());
        return file;
    }

    public static File getPGNFile(Context context, String name) {
        if (PGN_DIRECTORY == null) init(context);
        File file = new File(PGN_DIRECTORY.getPath() + File.separator + name + PGN_TYPE);
        FileUtil.createDirectory(file.getParentFile());
        return file;
    }

    public static File getJPGFile(Context context, String name) {
        if (IMAGE_DIRECTORY == null) init(context);
        File file = new File(IMAGE_DIRECTORY.getPath() + File.separator + name + JPG_TYPE);
        FileUtil.createDirectory(file.getParentFile());
        return file;
    }

    public static File getPNGFile(Context context, String name) {
        if (IMAGE_DIRECTORY == null) init(context);
        File file = new File(IMAGE_DIRECTORY.getPath() + File.separator + name + PNG_TYPE);
        FileUtil.createDirectory(file.getParentFile());
        return file;
    }

    public static File getCameraFile(Context context) {
        if (CAMERA_DIRECTORY == null) init(context);
        // Names use the yyyyMMdd_HHmmss pattern, which is precise only to the second, so two calls
        // within the same second return the same path.
        String name = DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis()).toString();
        File file = new File(CAMERA_DIRECTORY.getPath() + File.separator + name + JPG_TYPE);
        FileUtil.createDirectory(file.getParentFile());
        return file;
    }
}
