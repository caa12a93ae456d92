package com.synodor.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands content to other apps.
 */
public class ShareUtil {

    /**
     * Offers the file to the apps that take it, through the system chooser.
     */
    public static void shareFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
