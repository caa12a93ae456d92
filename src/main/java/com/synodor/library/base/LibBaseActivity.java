/*
 * Base activity that runs a fixed series of overridable setup steps in onCreate and ties every
 * subclass to the shared BroadcastManager. One receiver object serves all actions: the connect
 * action calls setConnectView, and any other action the subclass registered with registerReceiver
 * goes to onReceive. The receiver is registered for the connect action during onCreate and removed
 * in onDestroy. The title helpers append the disconnect string whenever the shared connection flag
 * is false.
 */
package com.synodor.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.synodor.library.R;
import com.synodor.library.util.ContextUtil;

/**
 * 基类
 */
public abstract class LibBaseActivity extends AppCompatActivity implements View.OnClickListener {
    public BroadcastManager broadcastManager;
    /**
     * Action name used by BroadcastManager.sendLocalConnectBroadcast; every instance of this class
     * registers for it in onCreate.
     */
    protected static final String CONNECT = "90BA5CDFFE6BE2B07307D2A6F2ABCA15";

    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped; other actions arrive here only if
            // registerReceiver was called for them.
            if (intent.getAction() != null) {
                if (CONNECT.equals(intent.getAction())) {
                    setConnectView();
                } else {
                    LibBaseActivity.this.onReceive(intent);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ContextUtil.init(this);
        // Runs before super.onCreate so a theme a subclass applies here is in place before any
        // views are created.
        setTheme();
        super.onCreate(savedInstanceState);
        // The manager is set before findView, setView and init so subclasses can use
        // broadcastManager there. setConnectView runs after the views exist.
        setManager();
        findView();
        setView();
        // The shadow views are shown only on API levels below 21.
        if (Build.VERSION.SDK_INT < 21) {
            setLollipopView();
        }
        setConnectView();
        setListener();
        // Registered after setConnectView, so the initial view state comes from that direct call
        // rather than from a broadcast.
        registerReceiver(CONNECT);
        init();
    }

    public void setLollipopView() {
        // Either shadow id may be absent from the layout; findViewById then returns null and that
        // view is skipped.
        View view = findViewById(R.id.shadow_toolbar);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = findViewById(R.id.shadow_navigation);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setTheme() {
    }

    public void findView() {
    }

    public void setManager() {
        broadcastManager = BroadcastManager.getInstance(this);
    }

    public void setView() {
    }

    public void init() {
    }

    public void setListener() {
    }

    public void onClick(View view) {
    }

    public void onReceive(Intent intent) {
    }

    public void setConnectView() {
    }

    public void registerReceiver(String action) {
        broadcastManager.registerLocalReceiver(broadcastReceiver, action);
    }

    @Override
    public void onDestroy() {
        // One unregister call removes every action this receiver was registered for, since all
        // registrations share broadcastReceiver.
        broadcastManager.unregisterLocalReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * actionBar(Toolbar)设置标题
     *
     * @param id
     */
    public void setActionBarTitle(int id) {
        setActionBarTitle(getString(id));
    }

    /**
     * actionBar(Toolbar)设置标题
     *
     * @param title
     */
    public void setActionBarTitle(String title) {
        // The text of R.string.disconnect is appended with no separator while the shared flag is
        // false; an action bar must be set, or getSupportActionBar returns null here.
        if (broadcastManager.isConnect()) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(title + getString(R.string.disconnect));
        }
    }

    public void setTitle(TextView textView, int id) {
        setTitle(textView, getString(id));
    }

    public void setTitle(TextView textView, String title) {
        // Same rule as setActionBarTitle, applied to any TextView the caller passes.
        if (broadcastManager.isConnect()) {
            textView.setText(title);
        } else {
            textView.setText(title + getString(R.string.disconnect));
        }
    }
}
