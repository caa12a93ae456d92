/*
 * Round-robin retry queue for RefreshEntry objects. Each queued entry is sent through RefreshSend,
 * and every 3 seconds the Handler moves the head to the tail and sends the new head, dropping
 * entries that have already been sent three times. Entries whose needReturn is false are sent once
 * and never queued. One instance is shared through getInstance, and start and stop pause the cycle
 * without touching the queue.
 */
package com.synodor.library.net.refresh;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class RefreshManager {

    /**
     * 是否运行中
     */
    private boolean running;

    private boolean connect = false;

    /**
     * 待刷新队列
     */
    private List<RefreshEntry> refreshList = new LinkedList<RefreshEntry>();

    /**
     * 消息处理Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The drop check runs before the next send: a lone entry is sent at 0, 3 and 6
            // seconds, reaching time 3, and is dropped at the 9-second tick, which empties the
            // list and clears connect.
            if (running) {
                if (!refreshList.isEmpty()) {
                    RefreshEntry entity = refreshList.remove(0);
                    if (!entity.isOverTimes()) {
                        refreshList.add(entity);
                    }
                    startConnect();
                }
            }
        }
    };

    public RefreshManager(RefreshSend refreshSend) {
        this.running = true;
        this.refreshSend = refreshSend;
    }

    private static RefreshManager instance;

    private RefreshSend refreshSend;

    /**
     * Only the first call's RefreshSend is kept; arguments to later calls are ignored.
     */
    public static RefreshManager getInstance(RefreshSend refreshSend) {
        if (instance == null) {
            instance = new RefreshManager(refreshSend);
        }
        return instance;
    }

    public void start() {
        if (!running) {
            running = true;
            connect = false;
            startConnect();
        }
    }

    public void stop() {
        if (running) {
            running = false;
            connect = false;
            handler.removeMessages(0);
        }
    }

    public void refresh(RefreshEntry entity) {
        // Entries already queued (by equals) are ignored. When connect is already true, a new
        // entry waits for its turn.
        if (!refreshList.contains(entity)) {
            if (entity.needReturn()) {
                refreshList.add(entity);
                // Resets the count left from an earlier cycle, so a re-queued entry gets three
                // fresh attempts.
                entity.initTime();
                if (running && !connect) {
                    startConnect();
                }
            } else {
                entity.refresh();
                refreshSend.query(entity);
            }
        }
    }

    public void remove(RefreshEntry entity) {
        refreshList.remove(entity);
        // While running, this restarts the 3-second timer and queries the new head at once, which
        // counts as one of its attempts.
        if (running) {
            startConnect();
        }
    }

    private void startConnect() {
        if(refreshList.isEmpty()) {
            connect = false;
            handler.removeMessages(0);
        } else {
            connect = true;
            // Removing the pending tick first keeps at most one tick queued.
            handler.removeMessages(0);
            // 3秒后由handler将队首移到队尾并提交下一项
            handler.sendEmptyMessageDelayed(0, 3000);
            RefreshEntry entry = refreshList.get(0);
            entry.refresh();
            refreshSend.query(entry);
        }
    }

    /**
     * Clears the queue and the pending tick, so the next queued entry starts a new cycle. running
     * keeps its value.
     */
    public void onDestroy() {
        handler.removeMessages(0);
        connect = false;
        refreshList.clear();
    }
}
