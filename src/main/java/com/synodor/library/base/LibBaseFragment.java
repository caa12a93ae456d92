/*
 * Base fragment whose onCreateView runs overridable steps in a fixed order and returns whatever
 * view the subclass stored in root. Unlike LibBaseActivity it registers for no action by itself;
 * its single receiver passes every intent with a non-null action to onReceive. Registrations made
 * through registerReceiver are removed in onDestroyView.
 */
package com.synodor.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synodor.library.util.ContextUtil;

/**
 * 基类
 */
public abstract class LibBaseFragment extends Fragment implements View.OnClickListener {
    public View root;
    /**
     * Private, so subclasses can use it only through registerReceiver and only after setManager
     * has run.
     */
    private BroadcastManager broadcastManager;

    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // The connect action gets no special handling here; it reaches onReceive only if
                // the subclass registered for it.
                LibBaseFragment.this.onReceive(intent);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ContextUtil.init(getContext());
        // findView must assign root, or null is returned as the view. It runs before setManager,
        // so broadcastManager is still null inside findView.
        findView(inflater, container);
        setManager();
        setView();
        setListener();
        init();

        return root;
    }

    public void findView(LayoutInflater inflater, ViewGroup container) {
    }

    public void setView() {
    }

    public void setManager() {
        broadcastManager = BroadcastManager.getInstance(getContext());
    }

    public void setListener() {
    }

    public void init() {
    }

    public void onReceive(Intent intent) {
    }

    public void onClick(View view) {
    }

    public void registerReceiver(String action) {
        // Needs setManager to have run, so call it from setView, setListener, init or later, not
        // from findView.
        broadcastManager.registerLocalReceiver(broadcastReceiver, action);
    }

    @Override
    public void onDestroyView() {
        // Unregistering with the view means a fragment whose view is recreated must register again
        // during the next onCreateView.
        broadcastManager.unregisterLocalReceiver(broadcastReceiver);
        super.onDestroyView();
    }
}
