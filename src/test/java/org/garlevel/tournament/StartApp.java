/*
 * Builds an AppHost, which clears the app's singletons and starts the Stubs, then resolves the
 * launcher activity from the package manager's launch intent. It launches that activity, pumps,
 * and asserts it is the login activity. It then measures, lays out and draws the window at
 * 720x1280 into a bitmap saved as PNG. The host is stopped in finally, so the service and Stubs
 * end even when an assertion fails.
 */
package org.garlevel.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the stand-ins run, the manifest's launcher activity is launched under
 * Robolectric, and the screen it shows is written to target/screen.png (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launcherShowsItsScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = host.launch(launcher);
            // Runs the main looper and hands on any service or activity starts that the launch
            // queued.
            host.pump();
            assertEquals("org.garlevel.tournament.activity.main.LoginActivity", launcher.getName());
            View screen = activity.getWindow().getDecorView();
            int width = 720, height = 1280;
            // Exact measure specs fix the size, so the layout does not depend on the emulated
            // device's screen.
            screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The class's NATIVE graphics mode makes this draw real pixels into the bitmap.
            screen.draw(new Canvas(bitmap));
            File file = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A non-empty file shows that compress wrote the image.
            assertTrue(file.length() > 0);
        } finally {
            host.stop();
        }
    }
}
