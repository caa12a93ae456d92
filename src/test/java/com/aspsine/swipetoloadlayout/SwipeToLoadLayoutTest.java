/*
 * Checks with Robolectric that SwipeToLoadLayout turns vertical drags into refresh and load-more
 * callbacks. A layout holding a refresh header and a RecyclerView is measured and laid out at 480
 * by 800, and drag sends it synthetic touch sequences. The listener counters show how many
 * callbacks each drag produced, while setRefreshing, setLoadingMore and setLoadMoreEnabled decide
 * whether the next drag may fire one.
 */
package com.aspsine.swipetoloadlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.synodor.library.view.refresh.RefreshHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeToLoadLayoutTest {
    /**
     * Counted by the listeners; JUnit makes a new instance for each test, so both start at zero.
     */
    private int refreshes;
    private int loads;

    /**
     * Sends one DOWN, then ten MOVE steps, each a tenth of the way from fromY to toY and 10 ms
     * apart, then an UP at 120 ms, all at x 100. Idling the main looper afterwards runs whatever
     * the layout posted to the main thread before the test checks the counters.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullsReachTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeToLoadLayout layout = new SwipeToLoadLayout(activity);
        layout.addView(new RefreshHeaderView(activity), new ViewGroup.LayoutParams(-1, -2));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        layout.addView(list);
        // The framework calls onFinishInflate only after XML inflation, so a layout built in code
        // needs this call once both children are added.
        layout.onFinishInflate();
        layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);

        drag(layout, 100, 140);
        assertEquals(0, refreshes);
        drag(layout, 100, 700);
        assertEquals(1, refreshes);
        assertTrue(layout.isRefreshing());
        drag(layout, 100, 700);
        assertEquals(1, refreshes);
        layout.setRefreshing(false);
        assertFalse(layout.isRefreshing());

        // The list has no adapter, so it holds no rows that could scroll.
        drag(layout, 700, 100);
        assertEquals(1, loads);
        layout.setLoadingMore(false);
        drag(layout, 700, 100);
        assertEquals(2, loads);
        layout.setLoadingMore(false);
        layout.setLoadMoreEnabled(false);
        drag(layout, 700, 100);
        assertEquals(2, loads);
    }
}
