package com.netease.bluebox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.SubscriptionGroup;

/**
 * Adds a SubscriptionGroup of callbacks to BaseFragment.
 */
public abstract class BaseTopFragment extends BaseFragment {

    protected SubscriptionGroup callbacks = new SubscriptionGroup();

    public void addCallback(SubscriptionGroup.Listener callback) {
        callbacks.register(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void refresh() {

    }

    public boolean isCallbackListEmpty() {
        // True when no callbacks are registered.
        return callbacks.count() == 0;
    }

}
