/*
 * Checks that NetTextHelper fetches an event page from the public bucket of the host's HTTP stub
 * and announces each load with a local broadcast on that event's own action. A receiver counts
 * these broadcasts in pages, and each await waits on that count. The second load comes after the
 * object has changed, so it must broadcast again and also replace the stored text.
 */
package org.garlevel.tournament.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.util.OSSUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NetTextHelperTest {
    private AppHost host;
    /**
     * Counts the broadcasts for event 42; the receiver registered in the test increments it.
     */
    private int pages;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void eventPageIsFetchedAndRefreshedWhenItChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetTextHelper helper = NetTextHelper.getInstance(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pages++;
            }
        }, new IntentFilter(helper.getEventCast(42)));
        host.stubs.http.putObject(OSSUtil.BUCKET_PUBLIC, "event/42.html", "<p>第一版</p>".getBytes(StandardCharsets.UTF_8), "text/html");
        // Nothing is stored for the event before its first load.
        assertNull(helper.queryEvent(42));

        helper.loadEvent(42);
        host.await(() -> pages == 1);
        // The text comes back with a trailing newline that the uploaded bytes lack.
        assertEquals("<p>第一版</p>\n", helper.queryEvent(42));

        // The body changes under the same key, so the next load must not keep serving the first
        // version.
        host.stubs.http.putObject(OSSUtil.BUCKET_PUBLIC, "event/42.html", "<p>第二版</p>".getBytes(StandardCharsets.UTF_8), "text/html");
        helper.loadEvent(42);
        host.await(() -> pages == 2);
        assertEquals("<p>第二版</p>\n", helper.queryEvent(42));
    }
}
