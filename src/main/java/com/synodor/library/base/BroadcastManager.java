/*
 * Wraps the support library's LocalBroadcastManager in one lazily created shared instance that
 * registers receivers by single action, sends in-process broadcasts and holds a connection flag.
 * LibBaseActivity reads the flag through isConnect when building titles, and it listens for the
 * action that sendLocalConnectBroadcast sends. setConnect only stores the flag; broadcasting the
 * change is a separate call.
 */
package com.synodor.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 广播管理器
 */
public class BroadcastManager {
    private static BroadcastManager instance;
    private LocalBroadcastManager localBroadcastManager;
    private boolean connect;

    /**
     * Only the context passed on the first call is used; every later argument is ignored once the
     * instance exists.
     */
    public static BroadcastManager getInstance(Context context) {
        if (instance == null)
            instance = new BroadcastManager(context);
        return instance;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    private BroadcastManager(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * 注册本地广播
     *
     * @param receiver
     * @param action
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        // Each call builds a filter for exactly one action, so a receiver that needs several
        // actions is registered once per action.
        IntentFilter filter = new IntentFilter(action);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * 注销本地广播
     */
    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * 发送本地广播
     *
     * @param intent
     */
    public void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendLocalBroadcast(String action) {
        sendLocalBroadcast(new Intent(action));
    }

    public void sendLocalConnectBroadcast() {
        // Sends LibBaseActivity.CONNECT, which that class's receiver handles itself by calling
        // setConnectView instead of forwarding it to onReceive.
        sendLocalBroadcast(LibBaseActivity.CONNECT);
    }
}
