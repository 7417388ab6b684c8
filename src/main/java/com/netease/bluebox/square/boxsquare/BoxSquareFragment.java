/*
 * Builds one scrolling page from three store/presenter pairs stacked in one delegate adapter: a
 * promotion section, a topic-group section with 12dp side margins, and a square list whose store
 * layout is set on the adapter. The layout manager and adapter are built in onCreate so they
 * outlive any single view. onCreateView only wires pull-to-refresh, which refreshes all three
 * presenters, and bottom loading, which pages the square list only. Only the square store's events
 * are handled here; they stop the spinner or turn off bottom loading. Presenters are stopped in
 * onDestroy, and the layout manager is detached in onDestroyView because the same instance is set
 * on each new view.
 */
package com.netease.bluebox.square.boxsquare;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.auxiliary.AuxiliaryFragment;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import unnamed.CommonUtils;
import unnamed.GroupSquareModel;
import unnamed.HomeCardsPresenter;
import unnamed.PromotionModel;
import unnamed.PromotionStore;
import unnamed.SquareListModel;
import unnamed.SquareListModel2;
import unnamed.SquarePresenter;
import unnamed.SquareStore;
import unnamed.TopicGroupModel;
import unnamed.TopicGroupPresenter;
import unnamed.TopicGroupStore;

public class BoxSquareFragment extends BaseTopFragment implements ViewComponent.OnEventListener {

    /**
     * Kept across view recreation together with the adapter; see onDestroyView for how it is
     * released from the old view.
     */
    private VirtualLayoutManager layoutManager;
    private DelegateAdapter adapter;
    private XSwipeRefreshLayout swipeRefresh;

    private PromotionModel promotionModel;
    private PromotionStore promotionStore;
    private HomeCardsPresenter promotionPresenter;

    private TopicGroupStore topicGroupStore;
    /**
     * Declared as TopicGroupModel but holds the GroupSquareModel created in onCreate.
     */
    private TopicGroupModel groupSquareModel;
    private TopicGroupPresenter topicGroupPresenter;

    private SquareStore squareStore;
    private SquareListModel squareListModel;
    private SquarePresenter squarePresenter;

    /**
     * Starts true so the first view shows the spinner. Events 0 and 2 clear it, so a view
     * recreated after loading does not show the spinner again.
     */
    private boolean refreshing = true;

    @Override
    public String getPageName() {
        return "community_homepage";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutManager = new VirtualLayoutManager(getActivity());
        adapter = new DelegateAdapter(layoutManager);

        promotionStore = new PromotionStore("square_promotion");
        promotionStore.addListener(this);
        promotionModel = new PromotionModel();
        promotionPresenter = new HomeCardsPresenter(promotionStore, promotionModel, "community");
        // Delegates are added in display order: promotions first, then the topic-group section.
        adapter.addAdapter(new AuxiliaryFragment.AuxiliaryDelegate(promotionStore));
        promotionPresenter.start();

        topicGroupStore = new TopicGroupStore("话题小组", false, false);
        topicGroupStore.addListener(this);
        groupSquareModel = new GroupSquareModel();
        topicGroupPresenter = new TopicGroupPresenter(topicGroupStore, groupSquareModel, "group");
        AuxiliaryFragment.AuxiliaryDelegate topicGroupDelegate = new AuxiliaryFragment.AuxiliaryDelegate(topicGroupStore);
        // A dedicated linear helper gives only the topic-group section 12dp horizontal margins,
        // converted to pixels.
        LinearLayoutHelper style = new LinearLayoutHelper();
        style.setMarginLeft(CommonUtils.dpToPx(12));
        style.setMarginRight(CommonUtils.dpToPx(12));
        topicGroupDelegate.setLayoutHelper(style);
        adapter.addAdapter(topicGroupDelegate);
        topicGroupPresenter.start();

        squareStore = new SquareStore(new ActivityErrorReporter(getActivity()));
        squareStore.addListener(this);
        squareListModel = new SquareListModel2();
        squarePresenter = new SquarePresenter(squareStore, squareListModel, false);
        // Unlike the two sections above, the square list reaches the adapter through its store's
        // layout and not through an added delegate.
        adapter.setLayout(squareStore.getLayout());
        squarePresenter.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);
        view.setBackgroundResource(R.color.ColorBgApp);

        swipeRefresh = (XSwipeRefreshLayout) view.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads all three sections, but only square store events end the
                // spinner, so the spinner follows that list.
                promotionPresenter.refresh();
                topicGroupPresenter.refresh(false);
                squarePresenter.refresh();
            }
        });
        swipeRefresh.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                // Only the square list is paged; the promotion and topic-group sections load once
                // per refresh.
                squarePresenter.loadMore();
            }
        });
        // Restores the spinner from the field, so a view recreated while loading still shows it.
        swipeRefresh.setRefreshing(refreshing);

        swipeRefresh.setLayoutManager(layoutManager);
        swipeRefresh.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Each presenter started in onCreate is stopped here, before the base class tears down.
        promotionPresenter.stop();
        topicGroupPresenter.stop();
        squarePresenter.stop();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching the shared layout manager frees it to be set on the list of the next view that
        // onCreateView builds.
        swipeRefresh.setLayoutManager(null);
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        // A custom animation is loaded only when a resource id is given; the tab listener then runs
        // as the enter animation starts.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Only entering transitions notify tabListener; exit animations do nothing
                    // extra.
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
    public void onEvent(int event, Object sender, Object data) {
        // The promotion and topic-group stores share this listener, but their events are dropped
        // here.
        if (sender != squareStore) {
            return;
        }
        switch (event) {
            // Events 0 and 2 both clear refreshing and stop the spinner; event 1 only disables
            // bottom loading.
            case 0:
                refreshing = false;
                if (swipeRefresh != null) {
                    swipeRefresh.finishRefresh();
                }
                break;
            case 1:
                if (swipeRefresh != null) {
                    swipeRefresh.setBottomRefreshable(false);
                }
                break;
            case 2:
                refreshing = false;
                if (swipeRefresh != null) {
                    swipeRefresh.finishRefresh();
                }
                break;
            default:
                break;
        }
    }
}
