/*
 * Shows a pull-to-refresh list driven by a store and presenter pair. The presenter fills the
 * store, the store's layout feeds a delegate adapter, and the store reports progress back through
 * onEvent. Pull and bottom-of-list gestures call the presenter's refresh and loadMore. Store
 * events stop the spinner, turn off bottom loading, or open a team page whose result goes back
 * into the store through updateMember. The listener is registered and the presenter started in
 * onCreate, before any view exists, so the event handlers check swipeRefresh for null.
 */
package com.netease.bluebox.square.boxgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.GroupListModel;
import unnamed.GroupListPresenter;
import unnamed.GroupListStore;

public class BoxGroupFragment extends BaseFragment implements ViewComponent.OnEventListener {

    @Override
    public String getPageName() {
        return "Group_Team";
    }

    /**
     * Created first because both the presenter and the adapter's layout are built from this store.
     */
    private GroupListStore store;
    private GroupListPresenter presenter;
    private DelegateAdapter adapter;
    private XSwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new GroupListStore();
        presenter = new GroupListPresenter(store, new GroupListModel(), "wilder");
        // Registering before start means events from the load begun by start are delivered to this
        // fragment.
        store.addListener(this);
        presenter.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_swipe_list, container, false);
        swipeRefresh = (XSwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refresh();
            }
        });
        swipeRefresh.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                presenter.loadMore();
            }
        });
        // Each new view starts a fresh load and shows the spinner at once; a later store event
        // calls finishRefresh to stop it.
        presenter.refresh();
        swipeRefresh.setRefreshing(true);

        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(getContext());
        adapter = new DelegateAdapter(layoutManager);
        // The adapter renders the layout the store exposes, so list changes flow through the store
        // and not through this fragment.
        adapter.setLayout(store.getLayout());
        swipeRefresh.setLayoutManager(layoutManager);
        swipeRefresh.setAdapter(adapter);

        return view;
    }

    @Override
    public void onEvent(int event, Object sender, Object data) {
        // Only events from this fragment's own store are handled; any other sender is ignored.
        if (sender != store) {
            return;
        }
        switch (event) {
            case 1:
                if (swipeRefresh != null) {
                    swipeRefresh.finishRefresh();
                }
                break;
            case 2:
                if (swipeRefresh != null) {
                    swipeRefresh.finishRefresh();
                }
                break;
            // Event 3 also disables bottom loading, so onBottomRefresh stops triggering loadMore.
            case 3:
                if (swipeRefresh != null) {
                    swipeRefresh.finishRefresh();
                    swipeRefresh.setBottomRefreshable(false);
                }
                break;
            case 4:
                // The Integer payload is passed as the id, with request code 13300, which
                // onActivityResult matches on return.
                if (data instanceof Integer) {
                    TeamIndexActivity.startForResult(this, (int) data, 13300);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both extras must be present, and the read defaults below act as sentinels: if either
        // value equals its sentinel, the store is left unchanged.
        if (requestCode == 13300 && resultCode == Activity.RESULT_OK &&
                data.hasExtra("id") && data.hasExtra("memberType")) {
            int groupId = data.getIntExtra("id", Integer.MIN_VALUE);
            int memberType = data.getIntExtra("memberType", -100);
            if (groupId != Integer.MIN_VALUE && memberType != -100) {
                store.updateMember(groupId, memberType);
            }
        }
    }
}
