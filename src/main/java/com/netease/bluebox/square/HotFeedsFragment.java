/*
 * Shows the hot feed list in a pull-to-refresh RecyclerView with a promotion block, paging at the
 * bottom and a floating post button. onCreate builds the promotion view and its presenter, a
 * FeedListPresenter over HotFeedApi that hands its presenter back through setPresenter, and the
 * adapter, then starts both presenters. onCreateView wires refresh, paging and scroll listeners to
 * those objects. Results come back through the FeedView callbacks into the adapter and refresh
 * layout, and promotion changes arrive through onEvent; refreshLayout exists only once a view is
 * created, hence the null checks in those callbacks.
 */
package com.netease.bluebox.square;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseTopFragment;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import java.util.List;

import unnamed.ActivityErrorReporter;
import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.BasePresenter;
import unnamed.CreateThreadPresenterImpl;
import unnamed.DialogHelper;
import unnamed.FeedAdapter;
import unnamed.FeedContract;
import unnamed.FeedItem;
import unnamed.FeedListPresenter;
import unnamed.HotFeedApi;
import unnamed.ListItemAnimator;
import unnamed.Logger;
import unnamed.PostViewHolder;
import unnamed.PromotionContract;
import unnamed.PromotionModel;
import unnamed.PromotionPresenter;
import unnamed.PromotionView;
import unnamed.ThreadPostFragment;
import unnamed.ViewComponent;

public class HotFeedsFragment extends BaseTopFragment
        implements ViewComponent.OnEventListener, FeedContract.FeedView {

    /**
     * Null until onCreateView runs, so every FeedView callback checks it before use.
     */
    private XSwipeRefreshLayout refreshLayout;
    private ListAdapter adapter;
    /**
     * Only setPresenter and bindPresenter write this field, so it must be set by the time onCreate
     * reads it for the adapter and start().
     */
    private FeedContract.FeedPresenter presenter;
    private AccountLoginManager.AccountListener eventListener;
    private PromotionView promotion;
    private ThreadPostFragment postButtonHelper;

    private PromotionContract.Presenter feedPresenter;
    /**
     * Package-visible flag read in onResume: when true it is cleared and newer feeds are loaded.
     */
    boolean needsRefresh = false;


    /**
     * Feed adapter that gives each post row its rank and refreshes the bottom banner row when that
     * row is bound.
     */
    public static class ListAdapter extends FeedAdapter {

        public ListAdapter(PromotionView promotion, FeedContract.FeedPresenter presenter) {
            super(null, promotion, null, null, presenter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // View type 0 is a post row and 4 the bottom banner; other types get no binding in
            // this method.
            if (getItemViewType(position) == 0) {
                FeedItem model = (FeedItem) displayItems.get(position);

                // 1-based rank of the post in the feed list, -1 when there is no list
                int rank = -1;
                if (feeds != null) {
                    // indexOf is 0-based, so the third feed gets rank 3; a model missing from
                    // feeds gives indexOf -1 and thus rank 0.
                    rank = feeds.indexOf(model) + 1;
                }

                PostViewHolder postHolder = (PostViewHolder) holder;
                postHolder.bind(model, rank);
            } else if (getItemViewType(position) == 4) {
                bottomBanner.refreshAdapter();
            }

        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        promotion = new PromotionView("square_promotion");
        promotion.addListener(this);
        feedPresenter = new PromotionPresenter(promotion, new PromotionModel(), "square");
        // The new presenter is not stored from this expression; the presenter field is read right
        // below, so setPresenter must already have set it when this constructor returns.
        new FeedListPresenter(this, new HotFeedApi());

        // After a successful login both the promotion and the feed list reload, and bottom paging
        // is re-enabled in case showNoMore turned it off.
        eventListener = new AccountLoginManager.AccountListenerAdapter() {
            @Override
            public void onSuccess() {
                feedPresenter.refresh();
                refreshLayout.setBottomRefreshable(true);
                presenter.refresh();
            }
        };
        // Removed again in onDestroy so the listener does not keep calling into this fragment
        // after it is gone.
        AccountLoginManager.getInstance().addListener(eventListener);

        adapter = new ListAdapter(promotion, presenter);
        postButtonHelper = new ThreadPostFragment();
        postButtonHelper.addListener(new CreateThreadPresenterImpl(postButtonHelper, -1));

        // Both presenters start before any view exists; results that reach showFeeds earlier find
        // refreshLayout null and skip finishing the refresh.
        feedPresenter.start();
        presenter.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_square, container, false);
        final View btnAddPost = view.findViewById(R.id.btn_add_post);
        postButtonHelper.attachView(btnAddPost);
        btnAddPost.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AccountManager.isFormalAccount()) {
                            postButtonHelper.refresh();
                        } else {
                            DialogHelper.showLoginRequiredDialog(getActivity());
                        }
                    }
                });

        refreshLayout = (XSwipeRefreshLayout) view.findViewById(R.id.recyclerview);
        refreshLayout.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds a 36-pixel gap under every item and none on the other sides.
                outRect.set(0, 0, 0, 36);
            }
        });
        refreshLayout.setItemAnimator(new ListItemAnimator());
        refreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                Logger.debug("onBottomRefresh");
                presenter.loadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.debug("onRefresh");
                // A full refresh restarts paging, so the bottom loader is allowed again after
                // showNoMore disabled it.
                refreshLayout.setBottomRefreshable(true);

                feedPresenter.refresh();
                presenter.refresh();
            }
        });
        // hide the post button while scrolling down, show it again when scrolling up
        refreshLayout.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Signed distance scrolled in the current direction; it restarts from dy whenever the
            // direction flips.
            private int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // For dy of 4, 4, 4 the offset goes 4, 8, 12 and the button hides once it passes
                // 10; a following dy of -3 resets it to -3, and a further -8 reaches -11 and shows
                // it again.
                if ((dy > 0 && scrollOffset <= 0) || (dy < 0 && scrollOffset >= 0)) {
                    scrollOffset = dy;
                } else {
                    scrollOffset += dy;
                }

                // The visibility checks mean setVisibility runs only when the button's state
                // actually changes.
                if (scrollOffset > 10 && btnAddPost.getVisibility() == View.VISIBLE) {
                    btnAddPost.setVisibility(View.GONE);
                }

                if (scrollOffset < -10 && btnAddPost.getVisibility() == View.GONE) {
                    btnAddPost.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshLayout.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before loading so that one set flag leads to a single loadNewer call.
        if (needsRefresh) {
            needsRefresh = false;
            presenter.loadNewer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (promotion != null) {
            promotion.release();
        }
    }

    @Override
    public void scrollToTop() {
        if (refreshLayout != null) {
            refreshLayout.scrollToTop();
        }
    }

    @Override
    public void onDestroy() {
        // Stops both presenters and unregisters the account listener added in onCreate before the
        // base teardown.
        feedPresenter.stop();
        presenter.stop();
        AccountLoginManager.getInstance().removeListener(eventListener);
        super.onDestroy();
    }

    // region Event Callback
    @Override
    public void onEvent(int eventCode, Object source, Object data) {
        // Only event code 0 from the promotion view is handled: the adapter rebuilds its display
        // list and redraws fully, and other codes or sources are ignored.
        if (eventCode == 0 && source == promotion) {
            adapter.rebuildItems();
            adapter.notifyDataSetChanged();
        }
    }

    // endregion
    @Override
    public String getPageName() {
        return "Hot_Square";
    }

    // region FeedView
    @Override
    public void showFeeds(List<FeedItem> items) {
        if (refreshLayout != null) {
            // Ends the pull-to-refresh spinner before the new list is handed to the adapter.
            refreshLayout.finishRefresh();
        }
        if (adapter != null) {
            adapter.setFeeds(items);
        }
    }

    @Override
    public void showError(Throwable error) {
        // Errors are reported through the hosting activity, and the spinner is stopped so a failed
        // refresh does not stay spinning.
        new ActivityErrorReporter(getActivity()).handleError(error);
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    public void showNoMore() {
        if (refreshLayout != null) {
            // Bottom paging stays off until a pull-to-refresh or a login turns it back on.
            refreshLayout.setBottomRefreshable(false);
        }
    }

    @Override
    public void refreshCountdown() {
        if (adapter != null) {

            // Rebinds every item with payload 1, so the adapter can tell this update apart from a
            // full rebind.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        }
    }

    @Override
    public void updateItem(int type, FeedItem item) {
        if (adapter != null) {
            // The type argument is ignored here and in the next two callbacks; only the item is
            // passed to the adapter.
            adapter.updateItem(item);
        }
    }

    @Override
    public void removeItem(int type, FeedItem item) {
        if (adapter != null) {
            adapter.removeItem(item);
        }
    }

    @Override
    public void insertItem(int type, FeedItem item) {
        if (adapter != null) {
            adapter.refreshFeedItem(item);
        }
    }

    @Override
    public void setPresenter(FeedContract.FeedPresenter presenter) {
        bindPresenter((FeedContract.FeedPresenter) presenter);
    }

    public void bindPresenter(FeedContract.FeedPresenter presenter) {
        this.presenter = presenter;
    }
    // endregion
}
