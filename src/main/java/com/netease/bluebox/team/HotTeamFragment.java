/*
 * Shows a pull-to-refresh list of groups loaded through getHotGroups with 0 as its last argument,
 * where the first three rows use a ranked layout and the rest a normal one. onCreate wraps a
 * HotTeamAdapter in a ForumListViewImpl and pairs it with a ForumListPresenter over
 * HotTeamDataSource, registers the fragment for that view's events and starts loading.
 * onCreateView then maps swipe-down to refresh and reaching the bottom to loadMore, and hands the
 * view's adapters to a vlayout DelegateAdapter. onEvent turns the view's events 1 and 2 into
 * ending or failing the refresh indicator. Tapping a row opens TeamIndexActivity for that group's
 * id.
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
import unnamed.RankedForumViewHolder;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * 小组发现页 - 热门
 *
 */
public class HotTeamFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    /**
     * View side of the list: it owns the adapter data and sends the events that onEvent filters by
     * identity.
     */
    private ForumListViewImpl presenter;
    /**
     * Drives loading; the fragment only calls start, refresh and loadMore on it.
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

        // Built in onCreate so both objects exist before onCreateView reads presenter.getItems()
        // and before the swipe callbacks can reach the controller.
        presenter = new ForumListViewImpl(getActivity(), new HotTeamAdapter());
        controller = new ForumListPresenter(presenter, new HotTeamDataSource());
        // Registered before start() so the outcome of the first load can reach onEvent.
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
        // The view's adapters are merged into one DelegateAdapter, which lays out each with its
        // own LayoutHelper.
        adapter.addAdapters(presenter.getItems());
        smartRefreshLayout.setLayoutManager(layoutManager);
        smartRefreshLayout.setAdapter(adapter);
        return view;
    }

    @Override
    public void onEvent(int event, Object subscriber, Object data) {
        // Only events from this fragment's own presenter get past this check.
        if (subscriber == presenter) {
            // Event 1 ends the refresh indicator and event 2 marks it as failed; other event codes
            // are ignored.
            if (event == 1) {
                smartRefreshLayout.finishRefresh();
                // For event 1, data must be a non-null Boolean; true turns off loading at the
                // bottom, so loadMore is no longer triggered.
                if ((Boolean) data) {
                    smartRefreshLayout.setBottomRefreshable(false);
                }
            } else if (event == 2) {
                smartRefreshLayout.failRefresh();
            }
        }
    }

    public static class HotTeamDataSource implements ForumListService {
        @Override
        public Observable<ListResponse<ForumInfo>> getForums(int start, int limit) {
            // Forwards start and limit unchanged; LatestTeamDataSource makes the same call with 1
            // as the last argument.
            return ApiService.getInstance().api.getHotGroups(start, limit, 0);
        }
    }

    public static class HotTeamAdapter extends DataListAdapter<ForumInfo, BaseViewHolder> {

        /**
         * Created once on first request and then reused, so every call returns the same helper.
         */
        LayoutHelper decoration;
        OnForumClickListener itemListener = new OnForumClickListener() {
            @Override
            public void onItemClick(View view, ForumInfo item) {
                // A null item is ignored; the view's context is cast to Activity to start the next
                // screen.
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

        /**
         * View type 0 gets the ranked layout and 1 the normal one; any other type returns null,
         * though getItemViewType only yields 0 or 1.
         */
        public BaseViewHolder<ForumInfo> onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) { // top viewType
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_top, parent, false);
                return new RankedForumViewHolder(view, itemListener);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_normal, parent, false);
                return new HotForumViewHolder(view, itemListener);
            }
            return null;
        }

        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            // Passes the position along with the item, which is the only difference from the
            // latest-groups binding.
            holder.bind(items.get(position), position);
        }

        @Override
        public int getItemViewType(int position) {
            // For example, positions 0, 1 and 2 return 0 (ranked) and position 3 onward returns 1.
            return position < 3 ? 0 : 1;
        }
    }
}
