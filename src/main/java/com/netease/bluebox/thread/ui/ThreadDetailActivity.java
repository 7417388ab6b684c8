/*
 * Shows one thread as a RecyclerView driven by a vlayout DelegateAdapter whose sections are
 * single-row adapters hosting divisions, plus the comment list's own adapters. onCreate reads the
 * intent extras, builds and starts presenters for the thread body, its life section, hot posts and
 * comments, but puts only the body section in the adapter list; when the body division emits event
 * code 99999, addHotSections appends the other sections once. Each thread refresh from the
 * presenter copies the title and group, may reveal the bottom bar, and rebuilds the overflow menu
 * from the presenter's permission flags. Scrolling shows or hides the bottom bar with a height
 * animation, and onDestroy releases divisions, stops presenters and removes the account listener.
 */
package com.netease.bluebox.thread.ui;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.jakewharton.rxbinding.view.RxView;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.domain.model.ThreadInfo;
import com.netease.bluebox.team.TeamIndex.TeamIndexActivity;
import com.netease.bluebox.thread.detail.ThreadDetailDivision;
import com.netease.bluebox.thread.life.ThreadLifeDivision;
import com.netease.bluebox.trace.TraceZone;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.XRecyclerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.CommentContract;
import unnamed.CommentListPresenter;
import unnamed.CommentRemotePresenter;
import unnamed.DialogHelper;
import unnamed.ForumInfo;
import unnamed.HotPostsPresenter;
import unnamed.Logger;
import unnamed.CommonUtils;
import unnamed.RelatedPostsAdapter;
import unnamed.ThreadRelativesSource;
import unnamed.ThreadCommentDivider;
import unnamed.ThreadDetailContract;
import unnamed.ThreadDetailPresenterImpl;
import unnamed.ThreadLifePresenter;
import unnamed.VectorDrawableUtils;
import unnamed.BasePresenter;
import unnamed.Flags;
import unnamed.ActivityErrorReporter;
import unnamed.MessageCallback;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;

/**
 * Thread deatil page.
 */
public class ThreadDetailActivity extends SecondaryBaseActivity {

    /**
     * These three fields are filled by ButterKnife.bind in onCreate and set back to null by
     * ButterKnife.unbind in onDestroy.
     */
    @Bind(R.id.thread)
    XRecyclerView mViewThread;
    @Bind(R.id.bottombar)
    View mViewBottomBar;
    @Bind(R.id.comment)
    View mBtnComment;
    
    /**
     * Built at field initialization with the activity as context; the same instance is given to
     * the DelegateAdapter and queried by the scroll listener for the last visible position.
     */
    VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
    ThreadDetailDivision detailDivision;
    ThreadDetailPresenterImpl threadPresenter;
    ThreadLifeDivision lifeDivision;
    ThreadLifePresenter lifePresenter;
    HotPostsPresenter hotThreadPresenter;
    /**
     * Copied from the loaded thread in onRefresh; while it is null, bindTeamEntry leaves the app
     * bar title alone.
     */
    private ForumInfo group;

    /**
     * Ordered section list handed to delegateAdapter; it starts with only the thread body section
     * and grows once in addHotSections.
     */
    List<DelegateAdapter.Adapter> adapterItems;
    DelegateAdapter delegateAdapter;
    /**
     * Besides being a section, lifeContainer is the marker addHotSections checks so the extra
     * sections are appended only once.
     */
    DelegateAdapter.Adapter lifeContainer;
    DelegateAdapter.Adapter commentContainer;
    RelatedPostsAdapter hotSection;
    
    /**
     * Error codes 4, 6, 103, 104, 105 and 107 make shouldGoBack return false; every other code
     * returns true.
     */
    MessageCallback messageHandler = new ActivityErrorReporter(this) {
        @Override
        public boolean shouldGoBack(int errCode) {
            switch(errCode) {
                case 4:
                case 6:
                case 103:
                case 104:
                case 105:
                case 107:
                return false;
            }
            return true;
        }
    };
    /**
     * Records the bar's target state so setBottomBarShown animates only when the requested state
     * differs; it starts as true.
     */
    boolean bottomBarShown = true;
    /**
     * Written by the loading listener and read in onScrolled, where it decides whether a downward
     * scroll may keep the bottom bar visible.
     */
    private boolean loadFinished = true;
    /**
     * Receives loading changes from the comment list presenter: it ends the list's loading
     * indicator and allows bottom refresh only while loading is false.
     */
    private CommentContract.LoadingListener loadListener = new CommentContract.LoadingListener() {
        @Override
        public void onLoadingChanged(boolean loading) {
            // mViewThread is null before binding and after unbind, so the view updates are skipped
            // then while the flag below is still stored.
            if (mViewThread != null) {
                Logger.info("onLoadFinish " + loading);
                mViewThread.finishLoading();
                mViewThread.setBottomRefreshable(!loading);
            }
            loadFinished = loading;
        }

        @Override
        public void onCommentRemoved() {
            // Reached from onActivityResult for result code 10; it moves the list footer to state
            // 2.
            mViewThread.setFooterState(2);
        }
    };
    // 评论列表 data source
    CommentListPresenter commentListPresenter;
    /**
     * Loads comments for threadId into commentListPresenter and submits replies; bottom refresh,
     * the join-team result and the comment button all go through it.
     */
    CommentRemotePresenter replyPresenter;
    /**
     * Kept in a field so onDestroy can remove the same instance that onCreate registered.
     */
    private AccountLoginManager.AccountListener threadUpdateListener;
    private String source;
    /**
     * Set by readIntentExtras before super.onCreate, so every presenter built in onCreate receives
     * the value from the intent.
     */
    private int threadId = 0;
    /**
     * Replaced by the loaded thread's title; it becomes the comment list's thread key and the
     * argument of submitReply.
     */
    private String title = "";
    /**
     * Passed to ThreadDetailPresenterImpl; onRefresh runs when the presenter reports a refresh and
     * syncs title, group, bottom bar, overflow menu and team entry.
     */
    ThreadDetailContract.ThreadRefreshListener threadViewCallback = new ThreadDetailContract.ThreadRefreshListener() {
        @Override
        public void setPresenter(ThreadDetailContract.ThreadDetailPresenter presenter) {
            attachPresenter((ThreadDetailContract.ThreadDetailPresenter) presenter);
        }

        public void attachPresenter(ThreadDetailContract.ThreadDetailPresenter presenter) {

        }

        @Override
        public void onRefresh() {
            // getThread may return null; title and group then keep their previous values, yet the
            // menu and team entry below are still refreshed.
            ThreadInfo thread = threadPresenter.getThread();
            if (thread != null) {
                title = thread.title;
                group = thread.group;
                // A nonzero lifeType reveals the bottom bar and gives the title to the comment
                // list as its thread key; a zero lifeType leaves both untouched.
                if( thread.lifeType != 0 ){
                    mViewBottomBar.setVisibility(View.VISIBLE);
                    if (commentListPresenter != null) {
                        commentListPresenter.setThreadKey(title);
                    }
                }
            }
            showMoreMenu();
            refreshState();
            bindTeamEntry();
        }
    };

    /**
     * Shows the overflow icon only when canManageThread holds and subscribes to its clicks;
     * onRefresh and onResume both call this, so the entries reflect the permissions at that
     * moment.
     */
    private void showMoreMenu() {
        if (canManageThread()) {
            appBarBtn3.setVisibility(View.VISIBLE);
            appBarImg3.setImageDrawable(VectorDrawableUtils.getTintedVector(
                    R.drawable.icon_72_more, R.color.ColorIconSecondary));

            // throttleFirst passes the first click and drops any others within the next 500 ms, so
            // a quick double tap opens one popup.
            RxView.clicks(appBarImg3)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .compose(this.<Void>bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            onMoreClick(aVoid);
                        }

                        public void onMoreClick(Void aVoid) {
                            // Dims the whole window to 40% opacity while the popup is open; the
                            // dismiss listener further down restores alpha 1.
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.alpha = 0.4f;
                            getWindow().setAttributes(lp);

                            View content = LayoutInflater
                                    .from(appBarImg3.getContext())
                                    .inflate(R.layout.menu_lists, null);
                            // The popup is a fixed 116 dp wide and as tall as the inflated menu
                            // list.
                            final PopupWindow mPopupWindow = new PopupWindow(content,
                                    CommonUtils.dpToPxDefault(116),
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            // Make pop up window could disappear when click outside of it.
                            mPopupWindow.setFocusable(true);
                            mPopupWindow.setOutsideTouchable(true);
                            // Color 0 is fully transparent, so only the inflated menu layout is
                            // visible.
                            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

                            // labels and clickListeners are filled in step, so the entry at index
                            // i of one matches index i of the other; MenuAdapter depends on that
                            // pairing.
                            List<String> labels = new ArrayList<>();
                            List<View.OnClickListener> clickListeners = new ArrayList<>();

                            // edit
                            if(threadPresenter.hasPermission(Flags.FLAG_1024)) {
                                labels.add("编辑");
                                clickListeners.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startEdit();
                                        mPopupWindow.dismiss();
                                    }
                                });
                            }
                            // delete
                            if(threadPresenter.hasPermission(Flags.FLAG_2048)) {
                                labels.add("删除");
                                clickListeners.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDelete();
                                        mPopupWindow.dismiss();
                                    }
                                });
                            }
                            // top
                            if (threadPresenter.hasPermission(Flags.FLAG_262144)) {
                                // The top entry needs both the permission and a loaded thread: an
                                // already topped thread offers un-topping, otherwise topping is
                                // offered only when lifeType is nonzero, so an untopped thread
                                // with lifeType 0 adds no entry.
                                ThreadInfo info = threadPresenter.getThread();
                                if (info != null) {
                                    if (info.isTopped) {
                                        labels.add("取消置顶");
                                        clickListeners.add(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                toggleTop();
                                                mPopupWindow.dismiss();
                                            }
                                        });
                                    } else if (info.lifeType != 0) {
                                        labels.add("置顶");
                                        clickListeners.add(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                toggleTop();
                                                mPopupWindow.dismiss();
                                            }
                                        });
                                    }
                                }
                            }

                            // If only the top permission holds and the thread is null, or untopped
                            // with lifeType 0, the lists are empty and the popup opens with no
                            // rows.
                            ListView list = (ListView)content.findViewById(R.id.list);
                            MenuAdapter adapter = new MenuAdapter(labels, clickListeners);
                            list.setAdapter(adapter);

                            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    lp.alpha = 1f;
                                    getWindow().setAttributes(lp);
                                }
                            });

                            // Anchors the popup under the overflow icon, aligned to its right edge
                            // by Gravity.RIGHT.
                            mPopupWindow.showAsDropDown(appBarImg3, 0, 0, Gravity.RIGHT);
                        }
                    });
        }
    }

    /**
     * True only when the presenter exists and holds at least one of the three flags that the edit,
     * delete and top entries check.
     */
    private boolean canManageThread() {
        return threadPresenter != null &&
                (threadPresenter.hasPermission(Flags.FLAG_1024)
                || threadPresenter.hasPermission(Flags.FLAG_2048)
                || threadPresenter.hasPermission(Flags.FLAG_262144));
    }

    /**
     * Acts only once a group is known: the title shows the group name with a suffix, and a tap
     * opens that group's team page. The click handler reads the group field when tapped, so a
     * later refresh changes its target.
     */
    private void bindTeamEntry() {
        if(group != null) {
            appBarTitle.setText(group.name + "小组");
            appBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeamIndexActivity.start((Activity)v.getContext(), group.id);
                }
            });
        }
    }

    private void refreshState() {

    }

    /**
     * Overload that starts the page with tracing off.
     */
    public static void start(Activity ctx, int tid, String source) {
        start(ctx, tid, source, false);
    }

    /**
     * Writes the extras that readIntentExtras reads back: "id", "source" and "p" always, and
     * "zone" only when source is non-empty. Example: start(a, 42, "home") sends id 42, source
     * "home", a zone built from "home" and p false.
     */
    public static void start(Activity ctx, int tid, String source, final boolean trace) {
        Intent intent  = new Intent(ctx, ThreadDetailActivity.class);
        intent.putExtra("id", tid);
        intent.putExtra("source", source);

        if (!CommonUtils.isEmpty(source)) {
            intent.putExtra("zone", TraceZone.createWithName(source));
        }

        intent.putExtra("p", trace);
        ctx.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 133 is the request code the comment button passes to showJoinTeamDialog, so this branch
        // handles that dialog's result and returns without forwarding it to the comment list.
        if (requestCode == 133) {
            if (resultCode == RESULT_OK) {
                // memberType defaults to -100 when missing, which matches none of the accepted
                // roles 0, 1 or 2, so nothing is reloaded.
                int role = data.getIntExtra("memberType", -100);
                if ( role == 0
                        || role == 1
                        || role == 2 ) {
                    // Reloads the thread and restarts comment loading after a 1000 ms delay posted
                    // on the decor view; the isFinishing check skips the work if the activity is
                    // closing by then.
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (threadPresenter != null) {
                                    threadPresenter.loadThread();
                                }
                                if (replyPresenter != null) {
                                    replyPresenter.start();
                                }
                            }
                        }
                    }, 1000);
                }
            }
            return;
        }

        // All other results go to the comment list, and are dropped if it has not been created
        // yet.
        if (commentListPresenter == null) {
            return;
        }

        // Result code 10 first moves the footer through onCommentRemoved; the result is still
        // forwarded to the comment list afterwards.
        switch (resultCode) {
            case 10:
                if (loadListener != null) {
                    loadListener.onCommentRemoved();
                }
                break;
        }
        commentListPresenter.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle reuse) {
        // Extras are read before super.onCreate, so threadId, source and the trace fields are
        // already set when the base class's onCreate runs.
        readIntentExtras();
        super.onCreate(reuse);
        setContentView(R.layout.activity_thread_detail);
        ButterKnife.bind(this);

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                R.color.ColorIconSecondary),
                "", null, null, null, null);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Bottom pull-to-refresh is routed to replyPresenter.refresh(false); the loading listener
        // later ends the indicator and re-enables bottom refresh.
        mViewThread.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                if (replyPresenter != null)
                    replyPresenter.refresh(false);
            }
        });
        
        // The same layoutManager is read back from the list and cast when load-more is switched
        // off below.
        this.mViewThread.setLayoutManager(this.layoutManager);

        delegateAdapter = new DelegateAdapter(layoutManager);
        adapterItems = new LinkedList<>();

        // The body division reports events to this listener; only code 99999 is handled, and it
        // calls addHotSections.
        detailDivision = new ThreadDetailDivision(messageHandler);
        detailDivision.addListener(new ViewComponent.OnEventListener() {
            @Override
            public void onEvent(int code, Object v, Object context) {
                if (code == 99999) {
                    addHotSections();
                }

            }
        });
        // The presenter gets the division it renders into, the refresh callback, and the thread id
        // and source from the intent.
        threadPresenter = new ThreadDetailPresenterImpl(detailDivision, threadViewCallback,
                threadId, source);
        // First section and initially the only one: a single-row adapter whose holder hosts the
        // body division.
        adapterItems.add(new DelegateAdapter.Adapter() {

            LayoutHelper footer;

            @Override
            public LayoutHelper onCreateLayoutHelper() {
                // The LayoutHelper is created once and then reused, so repeated calls return the
                // same instance; the other two sections follow the same pattern.
                if (footer == null) {
                    footer = new LinearLayoutHelper();
                }
                return footer;
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout root = (FrameLayout) LayoutInflater.from(ThreadDetailActivity.this)
                        .inflate(R.layout.division_container, parent, false);

                // Inflating attaches the division's views to root; the thread load starts here,
                // when the holder is first created, not directly in onCreate.
                detailDivision.inflate(root, true);

                threadPresenter.loadThread();
                return new ContainerHolder(root);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                // Always one row, so this section is a single item in the list.
                return 1;
            }
        });

        // Life section and thread presenter reference each other: lifePresenter is given
        // threadPresenter, and threadPresenter is given lifePresenter back before it starts.
        lifeDivision = new ThreadLifeDivision(messageHandler);
        lifePresenter = new ThreadLifePresenter(lifeDivision, threadId, threadPresenter);
        if (threadPresenter != null) {
            threadPresenter.setLifePresenter(lifePresenter);
        }
        lifePresenter.start();

        // Kept in a field rather than added now; addHotSections appends it after the body division
        // emits event code 99999.
        lifeContainer = new DelegateAdapter.Adapter() {
            LayoutHelper footer;
            @Override
            public LayoutHelper onCreateLayoutHelper() {
                if (footer == null) {
                    footer = new LinearLayoutHelper();
                }
                return footer;
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout root = (FrameLayout) LayoutInflater.from(ThreadDetailActivity.this)
                        .inflate(R.layout.division_container, parent, false);

                lifeDivision.inflate(root, true);

                return new ContainerHolder(root);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };

        // Hot posts section; its presenter loads items for threadId through ThreadRelativesSource
        // and starts here, before the section is in the adapter list.
        hotSection = new RelatedPostsAdapter(this, "小组热帖", 0, "thread_detail_hot");
        hotThreadPresenter = new HotPostsPresenter(hotSection,
                new ThreadRelativesSource(threadId));
        hotThreadPresenter.start();
        // Errors go through messageHandler and loading changes through loadListener;
        // replyPresenter, created next, fills this list for threadId and starts loading at once.
        commentListPresenter =
                new CommentListPresenter(this, messageHandler, loadListener);
        replyPresenter = new CommentRemotePresenter(commentListPresenter, threadId, "thread");
        replyPresenter.start();

        // Single-row section that hosts a ThreadCommentDivider; addHotSections places it after the
        // comment adapters.
        commentContainer = new DelegateAdapter.Adapter() {
            LayoutHelper footer;
            @Override
            public LayoutHelper onCreateLayoutHelper() {
                if (footer == null) {
                    footer = new LinearLayoutHelper();
                }
                return footer;
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FrameLayout root = (FrameLayout) LayoutInflater.from(ThreadDetailActivity.this)
                        .inflate(R.layout.division_container, parent, false);

                ThreadCommentDivider divider = new ThreadCommentDivider();
                divider.inflate(root, true);

                return new ContainerHolder(root);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };

        // At this point adapterItems holds only the body section.
        delegateAdapter.setAdapters(adapterItems);
        mViewThread.setAdapter(delegateAdapter);
        ((VirtualLayoutManager)mViewThread.getLayoutManager()).setLoadMoreEnabled(false);

        // While the list is being dragged or settling, a dy below minus the touch slop (moving
        // back toward the top) shows the bar, and a dy above the slop hides it unless newLoaded
        // holds; movements within the slop change nothing.
        mViewThread.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Last state from onScrollStateChanged; onScrolled calls that arrive while this is
            // idle leave the bar as it is.
            int scrollState = RecyclerView.SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean newLoaded = false;
                // newLoaded holds when position 3 is the last visible item and loadFinished is
                // true. Example: a downward dy beyond the slop with position 3 last visible and
                // loadFinished true shows the bar; the same scroll with position 5 last visible
                // hides it.
                if (layoutManager.findLastVisibleItemPosition() == 3
                        && loadFinished)
                    newLoaded = true;
                if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (dy < -ViewConfiguration.getTouchSlop()) {
                        // up
                        setBottomBarShown(true);
                    } else if (dy > ViewConfiguration.getTouchSlop()) {
                        // down
                        if (newLoaded) {
                            setBottomBarShown(true);
                        } else {
                            setBottomBarShown(false);
                        }
                    }
                }
            }
        });


        // After a successful account login the thread is reloaded; onDestroy removes this
        // listener.
        threadUpdateListener = new AccountLoginManager.AccountListenerAdapter () {
            @Override public void onSuccess() {
                if (threadPresenter != null) {
                    threadPresenter.loadThread();
                }
            }
        };

        AccountLoginManager.getInstance().addListener(threadUpdateListener);

        // The comment button uses the same 500 ms throttle as the overflow icon.
        RxView.clicks(mBtnComment)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .compose(this.<Void>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        onCommentClick(aVoid);
                    }

                    // Does nothing until the thread is loaded. A formal account whose thread
                    // permission has FLAG_GROUP submits a reply under the current title; a formal
                    // account without it gets the join-team dialog with request code 133, handled
                    // in onActivityResult; any other account gets the login dialog.
                    public void onCommentClick(Void aVoid) {
                        if (threadPresenter != null) {
                            ThreadInfo threadInfo = threadPresenter.getThread();
                            if (threadInfo == null) {
                                return;
                            }
                            if (AccountManager.isFormalAccount()) {
                                if (Flags.hasFlags(threadInfo.permission, Flags.FLAG_GROUP)) {
                                    replyPresenter.submitReply(title);
                                } else {
                                    DialogHelper.showJoinTeamDialog(ThreadDetailActivity.this, threadInfo.group.id, 133);
                                }
                            } else {
                                DialogHelper.showLoginRequiredDialog(ThreadDetailActivity.this);
                            }
                        }
                    }
                });
    }

    /**
     * Re-checks permissions on every resume so the overflow menu matches the current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        showMoreMenu();
        refreshState();
    }

    @Override
    public void onDestroy() {
        // All presenters are stopped and divisions released before the views are unbound.
        lifeDivision.release();
        lifePresenter.stop();

        commentListPresenter.release();
        replyPresenter.stop();

        detailDivision.release();
        threadPresenter.stop();

        hotThreadPresenter.stop();
        // Pairs with the addListener call in onCreate; it removes the same listener instance.
        AccountLoginManager.getInstance().removeListener(threadUpdateListener);
        ButterKnife.unbind(this);
        super.onDestroy();
    }
    
    /**
     * Runs at most once, since lifeContainer's presence in adapterItems marks the sections as
     * added. The resulting order is body, life, hot posts, each adapter from the comment list,
     * divider; setAdapters then replaces the delegate's whole list.
     */
    private void addHotSections() {
        // insert hot sections before replies.
        if (!adapterItems.contains(lifeContainer)) {

            adapterItems.add(lifeContainer);

            // add hot threads
            adapterItems.add(hotSection);

            // add reply list
            adapterItems.addAll(commentListPresenter.getItemList());

            // add divider
            adapterItems.add(commentContainer);

            // update adapter
            delegateAdapter.setAdapters(adapterItems);
        }
    }

    @Override
    public String getPageName() {
        return "ThreadDetail";
    }

    /**
     * Reads back the keys that start writes; threadId becomes 0 and traceOverride false when their
     * extras are absent, while source and traceZone become null.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        threadId = intent.getIntExtra("id", 0);
        source = intent.getStringExtra("source");
        traceZone = (TraceZone) intent.getSerializableExtra("zone");
        traceOverride = intent.getBooleanExtra("p", false);
    }

    /**
     * Re-checks the edit permission when tapped; on success this page is finished before the
     * editor opens, so it is no longer on the back stack when the editor closes.
     */
    private void startEdit() {
        if (threadPresenter.hasPermission(Flags.FLAG_1024)) {
            finish();
            ThreadEditActivity.startEditThread(this, threadId, true);
        } else {
            messageHandler.onCodeMessage(2, "不能编辑该帖子");
        }
    }

    /**
     * Deletion runs only from the dialog's button; without the permission, code 4 is reported with
     * a message instead.
     */
    private void confirmDelete() {
        if(threadPresenter.hasPermission(Flags.FLAG_2048)) {
            DialogHelper.showSingleButtonDialog("确认删除？", ThreadDetailActivity.this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    threadPresenter.deleteThread();
                }
            });
        } else {
            messageHandler.onCodeMessage(4, "不能删除该帖子");
        }
    }

    /**
     * Chooses untop or top from the thread's current isTopped; a null thread does nothing, and a
     * missing permission reports code 4.
     */
    private void toggleTop() {
        if(threadPresenter.hasPermission(Flags.FLAG_262144)) {
            ThreadInfo info = threadPresenter.getThread();
            if(info != null) {
                if (info.isTopped) {
                    threadPresenter.untopThread();
                } else {
                    threadPresenter.topThread();
                }
            }
        } else {
            messageHandler.onCodeMessage(4, "不能管理该帖子");
        }
    }

    /**
     * Animates only on a real change of state, between 0 and 48 dp over 200 ms; repeated calls
     * with the same value are ignored.
     */
    private void setBottomBarShown(boolean shown) {
        if (bottomBarShown != shown) {
            bottomBarShown = shown;
            if (shown) {
                animateBottomBarHeight(mViewBottomBar, 0, CommonUtils.dpToPxDefault(48), 200);
            } else {
                animateBottomBarHeight(mViewBottomBar, CommonUtils.dpToPxDefault(48), 0, 200);
            }
        }
    }

    /**
     * The animator counts from 1 to 100, and each step maps value/100 onto from..to with
     * IntEvaluator before writing it into the layout params height. Example: from 0 to 96 px at
     * value 50 gives 48 px; because the count starts at 1, the first frame is already 1% of the
     * way.
     */
    private void animateBottomBarHeight(final View view, final int from, final int to, int duration) {
        ValueAnimator va = ValueAnimator.ofInt(1, 100);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator evaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                float fraction = value / 100f;
                view.getLayoutParams().height = evaluator.evaluate(fraction, from, to);
                view.requestLayout();
            }
        });

        va.setDuration(duration).start();
    }

    /**
     * Each getView builds a new centered label 40 dp tall whose text and click listener come from
     * the same index of the two paired lists.
     */
    static class MenuAdapter extends BaseAdapter {

        List<String> labels;
        List<View.OnClickListener> listeners;

        private MenuAdapter(List<String> labels, List<View.OnClickListener> listeners) {
            this.labels = labels;
            this.listeners = listeners;
        }

        @Override
        public int getCount() {
            // A null label list counts as empty; otherwise getView reads listeners at the same
            // position, so both lists must be the same length.
            return labels == null ? 0 : labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KzTextView label = new KzTextView(parent.getContext());
            label.setGravity(Gravity.CENTER);
            label.setTextColor(label.getResources().getColor(R.color.ColorBodyL));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    label.getResources().getDimensionPixelSize(R.dimen.SizeBodyL));
            label.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            CommonUtils.dpToPxDefault(40))
            );
            label.setText(labels.get(position));
            label.setOnClickListener(listeners.get(position));
            return label;
        }
    }

    /**
     * Plain holder for the division containers; the sections keep no per-row state in it.
     */
    static class ContainerHolder extends RecyclerView.ViewHolder {

        private ContainerHolder(View v) {
            super(v);
        }
    }
}
