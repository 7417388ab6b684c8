/*
 * Base for fragments that adds RxFragment lifecycle binding, paused and destroyed flags set from
 * lifecycle callbacks, and a list of event callbacks without duplicates that is notified in
 * insertion order. It also provides page tracking, keyed by a prefix plus the subclass's
 * getPageName.
 */
package com.netease.bluebox.fragment;

import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.EventCallback;
import unnamed.EventTracker;
import unnamed.Logger;

public abstract class BaseFragment extends RxFragment {

    protected boolean paused = false;
    protected View contentView = null;
    private boolean destroyed = false;

    private List<EventCallback> listeners = new ArrayList<EventCallback>();
    private boolean hasPendingLoad = false;
    private String pendingKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("BaseFragment", this.getClass().getSimpleName());
        if (hasPendingLoad) {
            trackPage(pendingKey, true);
        }
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void addListener(EventCallback callback) {
        // contains compares with equals, so a callback equal to one already registered is ignored
        // and gets only one call per notification.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    protected void notifyListeners(int eventId, Object... args) {
        for (EventCallback cb : listeners) {
            cb.onEvent(eventId, args);
        }
    }

    public abstract String getPageName();

    /**
     * Enter and exit both use key concatenated with getPageName, so passing the same key pairs
     * them; for example, key tab_ with page Home gives tab_Home.
     */
    public void trackPage(String key, boolean isEnter) {
        if (isEnter) {
            EventTracker.getInstance().enterScreen(key + getPageName());
        } else {
            EventTracker.getInstance().exitScreen(key + getPageName());
        }

    }
}
