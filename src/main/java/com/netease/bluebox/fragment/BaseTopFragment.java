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

    /**
     * Set by Bottom_bar when the tab is switched to; the tab fires it as its enter animation
     * starts, which restyles the bar and lets it switch again.
     */
    protected SubscriptionGroup.Listener tabListener;

    public void setTabListener(SubscriptionGroup.Listener tabListener) {
        this.tabListener = tabListener;
    }

    /**
     * Whether the tab fires its tab listener from its enter animation; every top-level tab does.
     */
    public boolean isTabAnimated() {
        return true;
    }

    /**
     * Called when the tab showing is clicked again. Does nothing unless a subclass overrides it.
     */
    public void scrollToTop() {

    }

}
