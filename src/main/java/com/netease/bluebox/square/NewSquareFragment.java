/*
 * Shows the square feed: a pull-to-refresh RecyclerView that mixes paged feed posts with a
 * recommendation module and a loader panel, plus a floating post button. onCreate builds the
 * ShovelFragment loader with its presenter, the RecommendModule with its presenter, a
 * FeedListPresenter over FeedApi that supplies the feed presenter through setPresenter, and one
 * FeedAdapter holding all of them, then starts the feed and recommend presenters. onCreateView
 * wires pull-to-refresh to reload all three sources and bottom paging to loadMore, and inflates
 * the loader into the list. Feed results come back through the FeedView callbacks, and
 * recommendation changes come back through onEvent.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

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
import unnamed.FeedApi;
import unnamed.FeedContract;
import unnamed.FeedItem;
import unnamed.FeedListPresenter;
import unnamed.ListItemAnimator;
import unnamed.Logger;
import unnamed.RecommendContract;
import unnamed.RecommendModule;
import unnamed.RecommendPresenterImpl;
import unnamed.ShovelFragment;
import unnamed.ShovelPresenterImpl;
import unnamed.ShovelRemote;
import unnamed.SquareRecommendSource;
import unnamed.ThreadPostFragment;
import unnamed.ViewComponent;

public class NewSquareFragment extends BaseTopFragment
        implements ViewComponent.OnEventListener, FeedContract.FeedView {

    /**
     * Loader panel inflated into the list in onCreateView; its countdown restarts from 0 on every
     * pull-to-refresh.
     */
    private ShovelFragment loader;
    /**
     * Recommendation data shown by the adapter; this fragment listens to it and redraws or removes
     * it in onEvent.
     */
    private RecommendModule model;

    private XSwipeRefreshLayout refreshLayout;
    private FeedAdapter adapter;
    private FeedContract.FeedPresenter presenter;
    private AccountLoginManager.AccountListener eventListener;

    private RecommendContract.RecommendPresenter feedPresenter;
    private ThreadPostFragment postButtonHelper;
    /**
     * Package-visible flag read in onResume: when true it is cleared and newer feeds are loaded.
     */
    boolean needsRefresh = false;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {

        Animation animation;

        // A nonzero nextAnim is an animation resource to load; with 0 the base class picks the
        // animation.
        if (nextAnim != 0) {

            animation = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    // Only entering transitions notify the inherited tabListener, as soon as the
                    // animation starts; exit transitions do nothing.
                    if (enter) {
                        tabListener.onEvent();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The end callback only logs and refreshes no data.
                    if (enter) {
                        Logger.debug("onAnimationEnd ExploreFragment updateData");
                    }
                }

            });

        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        loader = new ShovelFragment();
        // The presenter is not stored; loader is the only handle this fragment keeps.
        new ShovelPresenterImpl(loader, new ShovelRemote());


        model = new RecommendModule();
        model.addListener(this);
        feedPresenter = new RecommendPresenterImpl(model, new SquareRecommendSource(), "");
        // The presenter field is read by the adapter and start() below, so setPresenter must
        // already have set it when this constructor returns.
        new FeedListPresenter(this, new FeedApi());

        // After login, paging is re-enabled, the feed refreshes and the recommend module reloads;
        // unlike pull-to-refresh, the loader countdown is not restarted.
        eventListener = new AccountLoginManager.AccountListenerAdapter() {
            @Override
            public void onSuccess() {
                refreshLayout.setBottomRefreshable(true);
                presenter.refresh();
                feedPresenter.reload(true);
            }
        };
        AccountLoginManager.getInstance().addListener(eventListener);

        // One adapter carries both the loader and the recommend module, so their rows share the
        // feed list; the footer starts hidden.
        adapter = new FeedAdapter(null, null, loader, model, presenter);
        adapter.setShowFooter(false);
        postButtonHelper = new ThreadPostFragment();
        postButtonHelper.addListener(new CreateThreadPresenterImpl(postButtonHelper, -1));

        // Feed and recommend data begin loading before any view exists, which is why the FeedView
        // callbacks null-check refreshLayout.
        presenter.start();
        feedPresenter.start();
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
                // The footer is hidden again each time bottom paging fires, before the next page
                // is requested.
                adapter.setShowFooter(false);
                presenter.loadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.debug("onRefresh");
                // Clears any showNoMore block so paging can resume once the list reloads from the
                // start.
                refreshLayout.setBottomRefreshable(true);

                presenter.refresh();
                feedPresenter.reload(true);
                // Restarts the loader's countdown from 0 along with the two data reloads.
                loader.startCountdown(0);
            }
        });
        // hide the post button while scrolling down, show it again when scrolling up
        refreshLayout.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Signed distance scrolled in the current direction; it restarts from dy whenever the
            // direction flips.
            private int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // For dy 6 then 6 the offset reaches 12 and the button hides; a dy of -20 flips
                // direction, resets the offset to -20 and shows the button again.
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
        // Attaches the loader to the inner RecyclerView of the refresh layout after the feed
        // adapter is set.
        loader.inflate(refreshLayout.getRecyclerView(), false);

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
    }

    @Override
    public void scrollToTop() {
        if (refreshLayout != null) {
            refreshLayout.scrollToTop();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the feed presenter and unregisters the account listener added in onCreate before
        // the base teardown.
        presenter.stop();
        AccountLoginManager.getInstance().removeListener(eventListener);
        super.onDestroy();
    }

    // region Event Callback
    @Override
    public void onEvent(int eventCode, Object source, Object data) {
        // Code 0 from the recommend module rebuilds the adapter's display list and redraws
        // everything.
        if (eventCode == 0 && source == model) {
            adapter.rebuildItems();
            adapter.notifyDataSetChanged();
        }
        // Code 1 removes the module itself from the adapter's items; other codes or sources are
        // ignored.
        if (eventCode == 1 && source == model) {
            adapter.removeItem(model);
        }
    }

    // endregion
    @Override
    public String getPageName() {
        return "Square";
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
