/*
 * Puts an XRecyclerView, created in code and added as a child, inside a SwipeRefreshLayout and
 * coordinates pull-to-refresh with its bottom loading. The caller's refresh listener runs through
 * an internal listener, which also turns bottom refresh off and marks it pending. When refreshing
 * ends through setRefreshing(false), the list scrolls to the top and bottom refresh is turned back
 * on if it is still pending. finishRefresh and failRefresh end both a top refresh and a running
 * bottom load, and most remaining methods pass straight through to the list.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.netease.bluebox.R;

public class XSwipeRefreshLayout extends SwipeRefreshLayout {
    private SwipeRefreshLayout.OnRefreshListener internalRefreshListener;
    private OnRefreshListener refreshListener;
    private XRecyclerView recyclerView;
    /**
     * Set by each refresh and cleared either when it re-enables bottom refresh or when the caller
     * sets bottom refresh explicitly, so an explicit choice is not overridden.
     */
    private boolean bottomRefreshPending;

    public XSwipeRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public XSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setColorSchemeResources(R.color.gray);
        recyclerView = new XRecyclerView(context);
        bottomRefreshPending = false;
        internalRefreshListener = new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
                if (recyclerView.isBottomRefreshable()) {
                    // While it is off, scrolling cannot start a bottom load and the footer row is
                    // gone. The pending flag below is set even if it was already off, so the end
                    // of the refresh turns it on.
                    recyclerView.setBottomRefreshable(false);
                }
                bottomRefreshPending = true;
            }
        };
        addView(recyclerView);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        if (listener == null) {
            super.setOnRefreshListener(null);
        } else {
            super.setOnRefreshListener(internalRefreshListener);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // This check must run before super changes isRefreshing; only a change from refreshing to
        // not refreshing scrolls to the top and restores bottom refresh.
        if (isRefreshing() && !refreshing) {
            recyclerView.scrollToPosition(0);
            if (bottomRefreshPending) {
                bottomRefreshPending = false;
                recyclerView.setBottomRefreshable(true);
            }
        }
        super.setRefreshing(refreshing);
    }

    /**
     * Starts a refresh from code: shows the spinner and runs the refresh as a pull would. Does
     * nothing while a refresh is already running.
     */
    public void startRefresh() {
        if (!isRefreshing()) {
            setRefreshing(true);
            internalRefreshListener.onRefresh();
        }
    }

    public void finishRefresh() {
        if (isRefreshing()) {
            setRefreshing(false);
        }
        if (isBottomLoading()) {
            recyclerView.finishLoading();
        }
    }

    public void failRefresh() {
        if (isRefreshing()) {
            setRefreshing(false);
        }
        if (isBottomLoading()) {
            recyclerView.loadFailed();
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
    }

    public void setOnBottomRefreshListener(XRecyclerView.OnBottomRefreshListener listener) {
        recyclerView.setOnBottomRefreshListener(listener);
    }

    public boolean isBottomLoading() {
        return recyclerView.isLoading();
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void setBottomRefreshable(boolean enabled) {
        recyclerView.setBottomRefreshable(enabled);
        if (bottomRefreshPending) {
            bottomRefreshPending = false;
        }
    }

    public void scrollToTop() {
        recyclerView.scrollToTop();
    }

    public void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        recyclerView.setItemAnimator(itemAnimator);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
