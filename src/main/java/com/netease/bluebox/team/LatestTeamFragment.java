/*
 * Shows a pull-to-refresh list of groups loaded through getHotGroups with 1 as its last argument,
 * every row using the normal group layout. onCreate wraps a LatestTeamAdapter in a
 * ForumListViewImpl and pairs it with a ForumListPresenter over LatestTeamDataSource, registers
 * the fragment for that view's events and starts loading before any view exists. onCreateView maps
 * swipe-down to refresh and reaching the bottom to loadMore, and puts the view's adapters into a
 * vlayout DelegateAdapter. onEvent closes or fails the refresh indicator, and tapping a row opens
 * TeamIndexActivity for that group.
 */
package com.netease.bluebox.team;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import rx.Observable;

import unnamed.BaseViewHolder;
import unnamed.DataListAdapter;
import unnamed.ForumInfo;
import unnamed.ForumListContract;
import unnamed.ForumListPresenter;
import unnamed.ForumListService;
import unnamed.ForumListViewImpl;
import unnamed.HotForumViewHolder;
import unnamed.OnForumClickListener;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * 最新创建的小组
 */
public class LatestTeamFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    /**
     * View side of the list; its identity is how onEvent recognises its own events.
     */
    private ForumListViewImpl presenter;
    /**
     * Loading controller; only start, refresh and loadMore are called on it here.
     */
    private ForumListContract.ForumListActions controller;

    private XSwipeRefreshLayout smartRefreshLayout;
    private DelegateAdapter adapter;

    @Override
    public String getPageName() {
        return "Latest_Team";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so they exist before onCreateView uses presenter.getItems() and
        // wires the controller into the swipe callbacks.
        presenter = new ForumListViewImpl(getActivity(), new LatestTeamAdapter());
        controller = new ForumListPresenter(presenter, new LatestTeamDataSource());
        // Registered before start() so the result of the first load is delivered to onEvent.
        presenter.addListener(this);

        controller.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_swipe_list, container, false);
        smartRefreshLayout = (XSwipeRefreshLayout) view.findViewById(R.id.swipe);
        smartRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                controller.refresh();
            }
        });
        smartRefreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                controller.loadMore();
            }
        });
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(getContext());
        adapter = new DelegateAdapter(layoutManager);
        // The view's adapters are merged into one DelegateAdapter driven by the
        // VirtualLayoutManager.
        adapter.addAdapters(presenter.getItems());
        smartRefreshLayout.setLayoutManager(layoutManager);
        smartRefreshLayout.setAdapter(adapter);
        return view;
    }

    @Override
    public void onEvent(int event, Object subscriber, Object data) {
        // Only events from this presenter are handled.
        if (subscriber == presenter) {
            // Event 1 ends the refresh indicator and event 2 marks it failed; other codes are
            // ignored.
            if (event == 1) {
                smartRefreshLayout.finishRefresh();
                // data must be a non-null Boolean here; true stops further bottom loading.
                if ((Boolean) data) {
                    smartRefreshLayout.setBottomRefreshable(false);
                }
            } else if (event == 2) {
                smartRefreshLayout.failRefresh();
            }
        }
    }

    public static class LatestTeamDataSource implements ForumListService {
        @Override
        public Observable<ListResponse<ForumInfo>> getForums(int start, int limit) {
            // start and limit are forwarded unchanged; only the last argument differs from the hot
            // list's data source, which passes 0.
            return ApiService.getInstance().api.getHotGroups(start, limit, 1);
        }
    }

    public static class LatestTeamAdapter extends DataListAdapter<ForumInfo, BaseViewHolder> {

        /**
         * Created lazily once and reused on later calls.
         */
        LayoutHelper decoration;
        OnForumClickListener itemListener = new OnForumClickListener() {
            @Override
            public void onItemClick(View view, ForumInfo item) {
                // Null items are ignored; the view's context must be an Activity for the cast to
                // succeed.
                if (item != null) {
                    TeamIndexActivity.start((Activity) view.getContext(), item.id);
                }
            }
        };

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            if (decoration == null) {
                decoration = new LinearLayoutHelper();
            }
            return decoration;
        }

        public BaseViewHolder<ForumInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
            // Ignores viewType because this adapter uses a single row layout for all positions.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_normal, parent, false);
            return new HotForumViewHolder(view, itemListener);
        }

        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            // Binds only the item, without the position that the hot list passes.
            holder.bind(items.get(position));
        }
    }

}
