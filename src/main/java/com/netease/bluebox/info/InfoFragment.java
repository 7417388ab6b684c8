/*
 * Builds a feed screen from one RecyclerView whose VirtualLayoutManager-driven DelegateAdapter
 * stacks three sections: a single promotion view, a four-column grid of entrance icons that open
 * web pages, and a paged list of threads. onCreate creates and starts the presenters and adapters
 * before any view exists. onCreateView then attaches them to the swipe-refresh list, which drives
 * pull-to-refresh and load-more through the presenters. Page results come back through onEvent,
 * which ends the refresh spinner and turns off bottom loading once the loader reports no more
 * data.
 */
package com.netease.bluebox.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.WebActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.score.singlebattle.SingleBattleActivity;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

import unnamed.CommonUtils;
import unnamed.DataListAdapter;
import unnamed.DialogHelper;
import unnamed.FooterAdapter;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import unnamed.ItemActionListener;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.alibaba.android.vlayout.LayoutHelper;
import unnamed.ListViewBase;
import unnamed.MenuHolder;
import unnamed.PagedPresenter;
import unnamed.PageSource;
import unnamed.PromotionModel;
import unnamed.PromotionPresenter;
import unnamed.PromotionView;
import unnamed.ThreadInfoAdapter;
import unnamed.ThreadItem;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;

public class InfoFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    /**
     * Assigned only in onCreateView, so it is null until the view is built; onEvent checks for
     * null because paging already starts in onCreate.
     */
    private XSwipeRefreshLayout refreshLayout;
    private PageSource<ThreadItem> dataFetcher;
    private ListViewBase<ThreadItem> loader;

    private PagedPresenter<ThreadItem> pager;
    private PromotionView promotion;
    private PromotionModel statsHelper;
    private PromotionPresenter tracker;
    private VirtualLayoutManager layoutManager;
    private DelegateAdapter adapter;
    private DelegateAdapter.Adapter headerAdapter;
    private EntranceAdapter entranceAdapter;

    @Override
    public String getPageName() {
        return "bluebox_info";
    }

    //<editor-fold desc="Conponent Init">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Layout Manager and Base Adapter
        layoutManager = new VirtualLayoutManager(getContext());
        adapter = new DelegateAdapter(layoutManager);

        // Initialize Header Adapter
        statsHelper = new PromotionModel();
        promotion = new PromotionView("bluebox_info_promotion");
        // The promotion presenter is started here, before any view exists; a pull-down later calls
        // its refresh alongside the thread pager.
        tracker = new PromotionPresenter(promotion, statsHelper, "wilder");
        tracker.start();
        headerAdapter = new SingleItemAdapter(promotion);

        // Each entry pairs a label and icon with a key; EntranceAdapter's click listener opens a
        // non-empty key as a web page and shows a message dialog for an empty one.
        List<MenuHolder.MenuItem> entrances = new ArrayList<>();
        entrances.add(new MenuHolder.MenuItem("排行榜", R.drawable.icon_144_ranking, "http://assets.example/static/B-Box/bbox-rank.html"));
        entrances.add(new MenuHolder.MenuItem("地图", R.drawable.icon_144_map, "http://assets.example/static/B-Box/bbox-map.html"));
        entrances.add(new MenuHolder.MenuItem("武器", R.drawable.icon_144_weapon, "http://assets.example/static/B-Box/bbox-weapon.html"));
        entrances.add(new MenuHolder.MenuItem("物品", R.drawable.icon_144_goods, "http://assets.example/static/B-Box/bbox-goods.html"));
        entranceAdapter = new EntranceAdapter();
        entranceAdapter.setItems(entrances);

        // Initialize Paged Loader & Adapter
        dataFetcher = new PageSource<ThreadItem>() {
            @Override
            public Observable<ListResponse<ThreadItem>> fetchPage(int pageSize, int pageNo) {
                return ApiService.getInstance().api.getBlueBoxThreads(pageSize, pageNo);
            }
        };
        loader = new ListViewBase<ThreadItem>(getActivity(), new ThreadInfoAdapter());
        loader.addListener(this);
        // The pager drives dataFetcher and hands its pages to loader; loader's events reach
        // onEvent because this fragment was registered as its listener just above.
        pager = new PagedPresenter<ThreadItem>(this.loader, this.dataFetcher);
        pager.start();

        // The order of these calls fixes the on-screen order of the sections: the promotion first,
        // then the entrance grid, then the adapters returned by loader.getDataList.
        adapter.addAdapter(headerAdapter);
        adapter.addAdapter(entranceAdapter);
        adapter.addAdapters(loader.getDataList());
    }
    //</editor-fold>

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate Layout
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The view with id recyclerview is the XSwipeRefreshLayout, and it receives the manager
        // and adapter built in onCreate.
        refreshLayout = (XSwipeRefreshLayout) rootView.findViewById(R.id.recyclerview);
        refreshLayout.setLayoutManager(layoutManager);
        refreshLayout.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down reloads both the promotion and the thread list.
                tracker.refresh();
                pager.refresh();
            }
        });
        refreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                // Scrolling to the bottom asks the pager for the following page.
                if (pager != null) {
                    pager.loadNextPage();
                }
            }
        });
        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        // A nextAnim of 0 means there is no custom animation, so the superclass decides. With a
        // custom animation, tabListener, inherited from BaseTopFragment, is notified when an
        // entering animation starts.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (enter) {
                        tabListener.onEvent();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onEvent(int eventCode, Object source, Object param) {
        // Only events from the thread loader are handled. param is cast to Boolean only for code
        // 1, and any other code is ignored. Disabling bottom refresh stops further loadNextPage
        // calls from scrolling.
        if (source == loader) {
            // 1: page loaded, param is true when there is no more data
            if (eventCode == 1) {
                boolean isNoMoreData = ((Boolean) param).booleanValue();
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    if (isNoMoreData) {
                        refreshLayout.setBottomRefreshable(false);
                    }
                }
            }
            // 2: loading failed
            if (eventCode == 2) {
                if (refreshLayout != null) {
                    refreshLayout.failRefresh();
                }
            }
        }

    }

    //<editor-fold desc="Sub Adapters">

    public static class SingleItemAdapter extends DelegateAdapter.Adapter {
        LayoutHelper layoutHelper;
        private ViewComponent viewFactory;

        public SingleItemAdapter(ViewComponent entranceViewImpl) {
            viewFactory = entranceViewImpl;
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            // Created lazily and cached, so DelegateAdapter gets the same helper instance on every
            // call.
            if (layoutHelper == null) {
                layoutHelper = new LinearLayoutHelper();
            }
            return layoutHelper;
        }

        public FooterAdapter.FooterViewHolder createHolder(ViewGroup group, int type) {
            View view = viewFactory.inflate(group, false);
            return new FooterAdapter.FooterViewHolder(view);
        }

        public void bindHolder(FooterAdapter.FooterViewHolder viewHolder, int position) {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((FooterAdapter.FooterViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            return createHolder(group, i);
        }
    }

    /**
     * Lays out the entrance items in a four-column grid. With the four entries added in onCreate,
     * this fills exactly one row. The items come from setItems of DataListAdapter.
     */
    public static class EntranceAdapter extends DataListAdapter<MenuHolder.MenuItem, RecyclerView.ViewHolder> {

        private LayoutHelper layoutHelper;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindEntrance((MenuHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            return createEntrance(group, i);
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            if (layoutHelper == null) {
                layoutHelper = new GridLayoutHelper(4);
            }
            return layoutHelper;
        }

        public MenuHolder createEntrance(ViewGroup group, int position) {
            View view = LayoutInflater.from(group.getContext()).inflate(
                            R.layout.item_info_entrance, group, false);
            return new MenuHolder(view, clickListener);
        }

        public void bindEntrance(MenuHolder holder, int position) {
            // position indexes directly into items, which is cast to MenuItem.
            holder.bind((MenuHolder.MenuItem) items.get(position), new Object[0]);
        }

        /**
         * An item with an empty key shows a dialog instead of navigating. Any other key is opened
         * in WebActivity as the address, with the item's title. The cast requires the clicked
         * view's context to be an Activity.
         */
        private ItemActionListener<MenuHolder.MenuItem> clickListener = new ItemActionListener<MenuHolder.MenuItem>() {
            @Override
            public void onItemAction(View v, MenuHolder.MenuItem item, Object... params) {
                if (CommonUtils.isEmpty(item.key)) {
                    Intent intent2 = new Intent(v.getContext(), SingleBattleActivity.class);
                    DialogHelper.showMessageDialog("敬请期待！", v.getContext());
                } else
                    WebActivity.startWeb((Activity)v.getContext(), item.key, false, item.title);
            }
        };

    }
    //</editor-fold>
}
