/*
 * Drives the full-screen single-choice dialog under Robolectric. A plain host activity calls
 * start, and the intent it queued is replayed to build the dialog activity. The tests then click
 * rows in the main list or the search list. Each test reads the row index that comes back in the
 * result extra "select".
 */
package com.synodor.library.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.synodor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectRadioFullScreenDialogTest {
    private static final String[] COUNTRIES = {"中国 +86", "中国香港 +852", "美国 +1", "英国 +44"};

    /**
     * Starts the dialog with request code 11 << 8 (2816), the title, the four rows, 2 and the
     * given search hint. The started intent is taken from the host's shadow and used to build the
     * real dialog. Idling the main looper then runs the work the dialog posted during setup.
     */
    private ActivityController<SelectRadioFullScreenDialog> open(String searchHint) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectRadioFullScreenDialog.start(host, 11 << 8, "国家", COUNTRIES, 2, searchHint);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<SelectRadioFullScreenDialog> controller =
                Robolectric.buildActivity(SelectRadioFullScreenDialog.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Depth-first search in child order that counts the root itself. It returns the first view of
     * the type, or null when the tree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Measures and lays out the window at exactly 480x800, so the RecyclerView binds its rows.
     * Without this, getChildAt has no row views to click.
     */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    @Test
    public void pickedRowIsReturnedAsItsIndex() {
        SelectRadioFullScreenDialog dialog = open(null).get();
        assertEquals("国家", dialog.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        layout(dialog);
        assertEquals(4, list.getAdapter().getItemCount());
        // Clicking the fourth bound row gives index 3 in the result intent.
        list.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(3, shadowOf(dialog).getResultIntent().getIntExtra("select", -1));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void searchNarrowsTheListAndKeepsTheIndex() {
        SelectRadioFullScreenDialog dialog = open("国家").get();
        SearchView searchView = find(dialog.getWindow().getDecorView(), SearchView.class);
        assertNotNull(searchView);
        // Opens the search field before queries are typed into it.
        searchView.setIconified(false);
        searchView.setQuery("英", false);
        RecyclerView results = (RecyclerView) dialog.findViewById(R.id.searchRecyclerView);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getItemCount());
        // No row contains "(+", so the results list becomes empty.
        searchView.setQuery("(+", false);
        assertEquals(0, results.getAdapter().getItemCount());
        // "中国" matches the first two rows, "中国 +86" and "中国香港 +852".
        searchView.setQuery("中国", false);
        assertEquals(2, results.getAdapter().getItemCount());
        layout(dialog);
        results.getChildAt(1).performClick();
        assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra("select", -1));
    }
}
