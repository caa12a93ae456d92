/*
 * Keeps one shared manager that watches the round times of every joined event group and signals
 * when a round has passed since the user last looked. init loads the last notify and last watch
 * times from private key-value storage and registers for event refreshes. Each refresh scans every
 * joined group's RoundTable; a newly passed round plays the default notification sound and sends a
 * local "NOTIFY" broadcast, and the scan is scheduled again just after the next upcoming time.
 * getList counts as the user looking, moving both stored times to now, and returns the passed
 * rounds sorted. onDestroy unregisters and drops pending rescans.
 */
package org.garlevel.tournament.event;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.synodor.library.base.BroadcastManager;
import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;
import com.synodor.library.data.TreeSetOrderList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.util.ComparatorBuilder;

public class NotifyManager implements OnEventRefreshListener {

    private static NotifyManager instance;

    private Context context;
    private EventManager eventManager;
    private BroadcastManager broadcastManager;
    private KeyValueStorage priKV;
    /**
     * Millisecond time of the last sound and broadcast, persisted under LAST_NOTIFY_TIME; a passed
     * round later than this triggers a new notification.
     */
    private long lastNotifyTime;
    /**
     * Millisecond time of the last getList call, persisted under LAST_WATCH_TIME; a passed round
     * later than this makes isNotify true.
     */
    private long lastWatchTime;

    private boolean isNotify;

    /**
     * Any message reruns the scan; onEventRefresh posts message 0 with a delay that lands just
     * after the next upcoming round.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            onEventRefresh();
        }
    };

    private NotifyManager(Context context) {
        this.context = context;
        eventManager = EventManager.getInstance(context);
        broadcastManager = BroadcastManager.getInstance(context);
        priKV = SharedPreferencesKeyValueStorage.getPrivateInstance(context);
    }

    /**
     * Until this runs, both times are 0 and this manager is not registered, so no refresh reaches
     * it.
     */
    public void init(){
        lastNotifyTime = priKV.getLong("LAST_NOTIFY_TIME", 0);
        lastWatchTime = priKV.getLong("LAST_WATCH_TIME", 0);
        isNotify = false;
        eventManager.addEventRefreshListener(this);
    }

    @Override
    public void onEventRefresh() {
        // beforeTime ends as the latest round time already passed and afterTime as the earliest
        // still to come; 0 and Long.MAX_VALUE mean none was found.
        long beforeTime = 0;
        long afterTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        TreeSetOrderList<JoinEntry> priList = eventManager.getJoinTreeSetOrderList();
        for (int n = 0; n < priList.size(); n++){
            for (JoinEntry joinEntry : priList.get(n)){
                RoundTable table = eventManager.getRoundTable(joinEntry.getGroup());
                long[] times = table.getTimes();
                if (times == null)
                    continue;
                for (long time : times){
                    if (time < now){
                        beforeTime = Math.max(beforeTime, time);
                    } else {
                        afterTime = Math.min(afterTime, time);
                    }
                }
            }
        }
        // Example: watched at 10:00, a round at 10:30 and now 11:00 gives beforeTime 10:30, so
        // isNotify stays true until getList runs.
        isNotify = lastWatchTime < beforeTime;
        // lastNotifyTime is set to now rather than beforeTime, so the same passed round does not
        // ring again on the next refresh.
        if (lastNotifyTime < beforeTime){
            lastNotifyTime = now;
            priKV.putLong("LAST_NOTIFY_TIME", lastNotifyTime);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ring = RingtoneManager.getRingtone(context, notification);
            // A device without a notification sound gives no ringtone.
            if (ring != null)
                ring.play();
            broadcastManager.sendLocalBroadcast("NOTIFY");
        }
        if (afterTime != Long.MAX_VALUE){
            // The extra 1000 ms puts the rescan after the round time, so time < now holds for it
            // then; a round 5 s away gives a 6 s delay.
            handler.sendEmptyMessageDelayed(0, afterTime - now + 1000);
        }
    }

    /**
     * Both times are moved to now and stored before the scan, so every round listed here is
     * treated as seen.
     */
    public List<NotifyEntry> getList(){
        isNotify = false;
        long now = System.currentTimeMillis();
        lastWatchTime = now;
        lastNotifyTime = now;
        priKV.putLong("LAST_NOTIFY_TIME", lastNotifyTime);
        priKV.putLong("LAST_WATCH_TIME", lastWatchTime);
        List<NotifyEntry> list = new ArrayList<>();
        TreeSetOrderList<JoinEntry> priList = eventManager.getJoinTreeSetOrderList();
        for (int n = 0; n < priList.size(); n++){
            for (JoinEntry join : priList.get(n)){
                RoundTable table = eventManager.getRoundTable(join.getGroup());
                long[] times = table.getTimes();
                if (times == null)
                    continue;
                for (int i = 0; i < times.length; i++){
                    if (times[i] < now){
                        NotifyEntry entry = new NotifyEntry();
                        entry.setJoin(join);
                        // The round stored is the index into the table's times array, not the
                        // value from getRounds.
                        entry.setRound(i);
                        entry.setTime(times[i]);
                        list.add(entry);
                    }
                }
            }
        }
        Collections.sort(list, ComparatorBuilder.notifyComparator);
        return list;
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void onDestroy(){
        eventManager.removeEventRefreshListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    public static NotifyManager getInstance(Context context){
        if (instance == null){
            instance = new NotifyManager(context);
        }
        return instance;
    }

    /**
     * One passed round of one joined group, built only by getList.
     */
    public class NotifyEntry {
        private JoinEntry join;
        private int round;
        private long time;

        public JoinEntry getJoin() {
            return join;
        }

        public void setJoin(JoinEntry join) {
            this.join = join;
        }

        public int getRound() {
            return round;
        }

        public void setRound(int round) {
            this.round = round;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
