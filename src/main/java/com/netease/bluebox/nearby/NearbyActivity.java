/*
 * Screen listing nearby players. It builds a swipe-refresh list backed by a vlayout
 * DelegateAdapter, hands a NearbyList component and an LBSDataSource to a NearbyPresenter, and
 * starts the first load as soon as the screen is created. The presenter loads more rows when the
 * list reaches its bottom. NearbyList reports progress back through onEvent, which hides or
 * restarts the loading view and ends refreshes. The presenter is released when the activity is
 * destroyed.
 */
package com.netease.bluebox.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;
import com.netease.ypw.android.business.view.LoadingView;

import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import unnamed.VectorDrawableUtils;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.NearbyFormatter;
import unnamed.NearbyList;
import unnamed.NearbyPresenter;
import unnamed.NearbyReporter;

/**
 * 附近的玩家列表
 */
public class NearbyActivity extends SecondaryBaseActivity implements ViewComponent.OnEventListener {

    /**
     * Plain launcher with no extras; the screen gets the position itself through LBSDataSource.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NearbyActivity.class));
    }

    private NearbyPresenter nearbyPresenter;
    private NearbyList nearbyList;

    private VirtualLayoutManager layoutManager;
    private DelegateAdapter delegateAdapter;
    private XSwipeRefreshLayout refreshLayout;

    private LoadingView nearbyLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_activity);

        initAppBar(R.id.appbar,
                   VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                   "附近的玩家",
                   null,
                   null,
                   null,
                   null
        );
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        nearbyLoadingView = (LoadingView) findViewById(R.id.loading_view);

        // The refresh layout with id recyclerview hosts the list itself, so the layout manager and
        // adapter are set on it and not on a separate RecyclerView.
        refreshLayout = (XSwipeRefreshLayout) findViewById(R.id.recyclerview);

        layoutManager = new VirtualLayoutManager(this);
        refreshLayout.setLayoutManager(layoutManager);
        // DelegateAdapter is built on the same VirtualLayoutManager the list uses, so the layout
        // helpers of its sub-adapters take effect.
        delegateAdapter = new DelegateAdapter(layoutManager);

        nearbyList = new NearbyList(new ActivityErrorReporter(this));
        nearbyList.setEventListener(this);
        nearbyPresenter = new NearbyPresenter(
                nearbyList, new NearbyFormatter(),
                new LBSDataSource(this), new NearbyReporter()
        );
        refreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                nearbyPresenter.loadMore();
            }
        });
        // Pull-down refresh is turned off; further pages come only through the bottom-refresh
        // listener above.
        refreshLayout.setEnabled(false);
        // NearbyList's adapter is the only section merged into the DelegateAdapter.
        delegateAdapter.setAdapters(nearbyList.getAdapter());
        refreshLayout.setAdapter(delegateAdapter);

        // The loading view is shown right after the load starts and is hidden again when onEvent
        // gets event 0 or 2 from the list.
        nearbyPresenter.load();
        nearbyLoadingView.restartLoading();
    }

    @Override
    protected void onDestroy() {
        // The null check keeps onDestroy from failing when the presenter was never created.
        if (nearbyPresenter != null) {
            nearbyPresenter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(int event, Object subject, Object object) {
        // Only events from this screen's NearbyList are handled. Events 0 and 2 both end any
        // refresh and hide the loading view, event 1 stops further bottom refreshes, and event 101
        // shows the loading view again.
        if (subject == nearbyList) {
            if (event == 1) {
                refreshLayout.setBottomRefreshable(false);
            } else if (event == 0) {
                refreshLayout.finishRefresh();
                nearbyLoadingView.hide();
            } else if (event == 2) {
                refreshLayout.finishRefresh();
                nearbyLoadingView.hide();
            } else if (event == 101) {
                nearbyLoadingView.restartLoading();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "nearby_friends";
    }

}
