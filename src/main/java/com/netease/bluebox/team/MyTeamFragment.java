/*
 * Shows the user's groups as a 3-column grid ending in an "add group" tile, followed by a
 * recommended-groups section that appears only once the whole list has loaded. onCreate builds a
 * ForumListViewImpl with MyTeamAdapter and a ForumListPresenter over MyTeamDataSource, plus a
 * TeamListFragment driven by a RecommendPresenterImpl, and starts both. Pull-to-refresh reloads
 * both; reaching the bottom loads more groups. The add tile checks the account and its credits
 * before opening CreateTeamActivity, and results from that screen (request 333) or from a group's
 * page (request 334) add or remove groups in the list without reloading it.
 */
package com.netease.bluebox.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import rx.Observable;

import unnamed.AccountManager;
import unnamed.BaseViewHolder;
import unnamed.DataListAdapter;
import unnamed.DialogHelper;
import unnamed.ForumInfo;
import unnamed.ForumListContract;
import unnamed.ForumListPresenter;
import unnamed.ForumListService;
import unnamed.ForumListViewImpl;
import unnamed.ForumViewHolder;
import unnamed.EmptyViewHolder;
import unnamed.OnForumClickListener;
import unnamed.RecommendContract;
import unnamed.RecommendPresenterImpl;
import unnamed.SquareRecommendSource;
import unnamed.TeamListFragment;
import unnamed.CommonUtils;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;

/**
 * 我所在的小组
 *
 */
public class MyTeamFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    /**
     * View side of the group grid; onEvent handles only events whose subscriber is this object.
     */
    private ForumListViewImpl presenter;
    /**
     * 小组列表控制器
     */
    private ForumListContract.ForumListActions controller;

    /**
     * 组件化的小组推荐列表
     */
    private TeamListFragment myTeamHeader;
    /**
     * 推荐小组列表控制器
     */
    private RecommendContract.RecommendPresenter groupController;

    private XSwipeRefreshLayout smartRefreshLayout;
    private DelegateAdapter adapter;

    @Override
    public String getPageName() {
        return "My_Team";
    }

    /**
     * A formal account with at least 50 credits opens CreateTeamActivity under request 333. With
     * fewer credits, for example 49, a dialog shows the balance. A non-formal account is shown the
     * login prompt instead.
     */
    private OnForumClickListener addTeamClickListener = new OnForumClickListener() {
        @Override
        public void onItemClick(View view, ForumInfo item) {
            if (AccountManager.isFormalAccount()) {
                int credits = AccountManager.getCurrentUser().credits;
                if (credits >= 50) {
                    Intent intent = new Intent(getContext(), CreateTeamActivity.class);
                    startActivityForResult(intent, 333);
                } else {
                    String msg = "创建小组需要花费50Yo币，您当前账号余额为" + credits + "Yo币";
                    View.OnClickListener bottomOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    };
                    DialogHelper.showTitledDialog(getContext(), "Yo币不足", msg, 3, "确定", null, "如何赚Yo币", bottomOnClickListener, true, null);
                }
            } else {
                DialogHelper.showLoginRequiredDialog(getActivity());
            }
        }
    };
    private OnForumClickListener teamClickListener = new OnForumClickListener() {
        @Override
        public void onItemClick(View view, ForumInfo item) {
            // Resets the group's new-post count in the list before opening it, so the cell is
            // redrawn without that count; request 334 brings back changes made on the group page.
            item.newPostCount = 0;
            presenter.updateForum(item);
            TeamIndexActivity.startForResult(MyTeamFragment.this, item.id, 334);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gives addTeamClickListener to the trailing tile and teamClickListener to
        // group cells.
        presenter = new ForumListViewImpl(getActivity(), new MyTeamAdapter(addTeamClickListener, teamClickListener));
        controller = new ForumListPresenter(presenter, new MyTeamDataSource());
        presenter.addListener(this);

        controller.start();

        // The recommendation section starts disabled and is enabled in onEvent only when the group
        // list reports that nothing more is left to load.
        myTeamHeader = new TeamListFragment(getActivity());
        myTeamHeader.setAllEnabled(false);
        myTeamHeader.addListener(this);
        groupController = new RecommendPresenterImpl(myTeamHeader, new SquareRecommendSource(), "group");
        groupController.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_swipe_list, container, false);
        smartRefreshLayout = (XSwipeRefreshLayout) view.findViewById(R.id.swipe);
        smartRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disables the recommendations again so they stay hidden until the refreshed list
                // reaches its end, then reloads both the group list and the recommendations.
                myTeamHeader.setAllEnabled(false);
                controller.refresh();
                groupController.reload(false);
            }
        });
        smartRefreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                controller.loadMore();
            }
        });
        // Shows the indicator at once because loading already began in onCreate.
        smartRefreshLayout.setRefreshing(true);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(getContext());
        adapter = new DelegateAdapter(layoutManager);
        adapter.addAdapters(presenter.getItems());
        // Added after the grid's adapters, so the recommendations are laid out below the user's
        // groups.
        adapter.addAdapters(myTeamHeader.getAdapters());
        smartRefreshLayout.setLayoutManager(layoutManager);
        smartRefreshLayout.setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 333) {
            // A new group is added only when id is non-zero and both name and avatar are present;
            // it is given memberType 2.
            if (resultCode == Activity.RESULT_OK && data != null) {
                int id = data.getIntExtra("id", 0);
                String name = data.getStringExtra("name");
                String avatar = data.getStringExtra("avatar");
                if (id != 0 && name != null && avatar != null) {
                    ForumInfo forum = new ForumInfo(id, name, avatar);
                    forum.memberType = 2;
                    controller.addForum(forum);
                }
            }
        } else if (requestCode == 334 && resultCode == Activity.RESULT_OK && data != null) {
            int id = data.getIntExtra("id", 0);
            String name = data.getStringExtra("name");
            String intro = data.getStringExtra("desc");
            String avatar = data.getStringExtra("avatar");
            int memberType = data.getIntExtra("memberType", -100);

            if (id > 0) {
                ForumInfo forum =  new ForumInfo(id, name, avatar);
                forum.memberType = memberType;
                forum.intro = intro;
                if (memberType == -2 || memberType == -1) {
                    controller.removeForum(forum);
                } else {
                    controller.addForum(forum);
                }
            }
        }

    }

    @Override
    public void onEvent(int event, Object subscriber, Object data) {
        // Only events from the forum list presenter are handled here.
        if (subscriber == presenter) {
            if (event == 1) {
                smartRefreshLayout.finishRefresh();
                // data must be a non-null Boolean; true means loading at the bottom is turned off
                // and the recommendations below are shown.
                if ((Boolean) data) {
                    smartRefreshLayout.setBottomRefreshable(false);
                    myTeamHeader.setAllEnabled(true);
                }
                // After each completed load, another layout pass of the recycler view is requested
                // 30 ms later.
                smartRefreshLayout.getRecyclerView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        smartRefreshLayout.getRecyclerView().requestLayout();
                    }
                }, 30);
            } else if (event == 2) {
                smartRefreshLayout.failRefresh();
            }
        }
    }

    public static class MyTeamDataSource implements ForumListService {
        @Override
        public Observable<ListResponse<ForumInfo>> getForums(int start, int limit) {
            // getMyTeamList takes limit before start, so the two arguments are swapped relative to
            // getForums.
            return ApiService.getInstance().api.getMyTeamList(limit, start);
        }
    }

    public static class MyTeamAdapter extends DataListAdapter<ForumInfo, BaseViewHolder> {

        private OnForumClickListener addListener;

        private OnForumClickListener itemListener;

        private LayoutHelper decoration;

        /**
         * addListener handles the trailing tile and itemListener handles group cells.
         */
        public MyTeamAdapter(OnForumClickListener addListener, OnForumClickListener itemListener) {
            this.addListener = addListener;
            this.itemListener = itemListener;
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            if (decoration == null) {
                // A 3-column grid with 12dp padding on all sides; a short last row keeps its cell
                // width instead of stretching.
                GridLayoutHelper helper  = new GridLayoutHelper(3);
                helper.setPadding(CommonUtils.dpToPxDefault(12), CommonUtils.dpToPxDefault(12),
                        CommonUtils.dpToPxDefault(12), CommonUtils.dpToPxDefault(12));
                // The grid's background uses the app's ColorBgApp resource color.
                helper.setBgColor(AppContext.getInstance().getResources().getColor(R.color.ColorBgApp));
                helper.setAutoExpand(false);
                decoration = helper;
            }
            return decoration;
        }

        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_my_team, parent, false);
                holder = new ForumViewHolder(view, itemListener);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_add_team, parent, false);
                holder = new EmptyViewHolder(view, addListener);
            }
            return holder;
        }

        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            // Every position but the last binds the group at the same index; the add tile at the
            // last position is bound with null. For example, with 4 groups the count is 5,
            // positions 0 to 3 bind groups and position 4 binds null.
            if (position < getItemCount() - 1) {
                holder.bind(items.get(position));
            } else {
                holder.bind(null);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // 最后一个有个“添加小组”按钮
            return position == getItemCount() - 1 ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // When enabled is false the grid reports no items at all, hiding even the add tile;
            // otherwise it adds one slot after the loaded groups for that tile.
            return enabled ? super.getItemCount() + 1 : 0;
        }
    }
}
