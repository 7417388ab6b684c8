/*
 * Hosts the main screen around a bottom tab bar. It picks the starting tab from the intent's
 * "fragment" extra and may open a "redirect_url" through the Router; if nobody is logged in, it
 * fetches the user. Every touch is fed to a GestureDetector whose scroll callback slides the bar
 * out of view or back. On finger-up the bar snaps fully hidden or shown around a 70% threshold.
 * Back first restores a hidden bar, then needs a second press within two seconds to exit. Badges
 * are recomputed from game download states (tab 5) and IM unread counts whenever broadcasts, RxBus
 * "lpl" events, game-data listeners or IM count callbacks fire.
 */
package com.netease.bluebox.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.Bottom_bar;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import android.support.v7.app.AppCompatDelegate;
import unnamed.DownloadManager;
import unnamed.GameDataManager;
import unnamed.GameDownloadController;
import unnamed.IMManager;
import unnamed.Logger;
import unnamed.PrefCache;
import unnamed.Router;
import unnamed.CommonUtils;
import unnamed.SubscriptionGroup;

/**
 * View:
 *     Bottom_bar
 * View Logic：
 *     1.during scrolling, hide the bottombar
 *     2.on resume or back key, show bottom bar
 */
public class TopActivity extends BaseActivity implements GameDataManager.DataListener, IMManager.CountListener {

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 guarantees the first
     * press only shows the toast.
     */
    private long lastBackPressTime = 0L;

    public GestureDetector gestureDetector;
    public GestureListener gestureListener;
    /**
     * Read lazily from the view, because it is 0 before layout; 0 here means not measured yet.
     */
    public int barHeight;    // bottombar的height

    public Bottom_bar bottomBar;

    /**
     * Tab index from the intent's "fragment" extra, defaulting to 1. onStart also uses it if the
     * bar has to be looked up again.
     */
    private int initialFragment = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        traceEnabled = false;
        // Passing null instead of savedInstanceState stops the platform from restoring saved
        // fragment state; the tab always comes from the intent.
        super.onCreate(null);

        setContentView(R.layout.topactivity);

        Intent intent = getIntent();
        String redirectUrl = null;
        if (intent != null) {
            initialFragment = intent.getIntExtra("fragment", 1);
            redirectUrl = intent.getStringExtra("redirect_url");
        }
        if (!CommonUtils.isEmpty(redirectUrl)) {
            Router.builder().setUrl(redirectUrl).open(this);
        }

        bottomBar = (Bottom_bar) findViewById(R.id.bottom_bar);
        bottomBar.initViews(-1);
        bottomBar.switchTab(initialFragment);

        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(this, gestureListener);

        IntentFilter f = new IntentFilter();
        f.addAction("push_message");
        f.addAction("push_new_subject");
        f.addAction("download_start");
        f.addAction("download_cancel");
        // Registered here and unregistered in onDestroy. onReceive acts only on the two download
        // actions.
        registerReceiver(receiver, f);

        // 69: personal cloud game data
        GameDataManager.getInstance().addListener(69, this);

        // Also removed in onDestroy. Its callback goes through badgeHandler instead of touching
        // views directly.
        GameDataManager.getInstance().addMyGamesListener(badgeListener);

        updateUnreadCount();
        IMManager.getInstance().addCountListener(this);

        refreshLoginState();
    }

    /**
     * When logged in, it notifies a guest login once, persisting the "shown" flag so later
     * launches skip it. Otherwise it fetches the user, stores the result even if null, and re-runs
     * this check only for a non-null user.
     */
    private void refreshLoginState() {
        if (AccountManager.isLoggedIn()) {
            boolean showed = PrefCache.getAppBoolean("app_start_login_showed", false);
            if (AccountManager.getCurrentUser().isGuestAccount() && !showed) { // 游客账号只通知一次
                AccountLoginManager.getInstance().notifyLoginStatus(true, 0);
                PrefCache.putAppBoolean("app_start_login_showed", true);
            }
        } else {
            ApiService.getInstance().api.getMyUserInfo()
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                        @Override public void call(User u) {
                            onUserLoaded(u);
                        }
                        public void onUserLoaded(User user) {
                            AccountManager.setCurrentUser(user);
                            if (user != null) {
                                refreshLoginState();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override public void call(Throwable t) {
                            onError(t);
                        }
                        public void onError(Throwable t) {
                            t.printStackTrace();
                        }
                    });
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the new extras; only a positive "fragment" index
        // changes the tab.
        setIntent(intent);
        if (getIntent() != null && bottomBar != null) {
            int idx = getIntent().getIntExtra("fragment", -1);
            if (idx > 0) {
                bottomBar.switchTab(idx);
            }
        }
    }

    @Override protected void onDestroy() {
        unregisterReceiver(receiver);
        GameDataManager.getInstance().removeMyGamesListener(badgeListener);
        GameDataManager.getInstance().removeListener(this);
        IMManager.getInstance().removeCountListener(this);
        super.onDestroy();
    }

    @Override protected String getPageName() {
        return "Top";
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("download_start".equals(intent.getAction()) || "download_cancel".equals(intent.getAction())) {
                updatePersonalBadge(new Object());
            }
        }
    };

    /**
     * Registers for RxBus "lpl" events until onStop. It re-selects the current tab, makes its
     * fragment view visible again and refreshes the download badge.
     */
    @Override protected void onStart() {
        Logger.info("TopActiviy","onStart");
        super.onStart();
        RxBus.get().register(this);

        if (bottomBar == null) {
            bottomBar = (Bottom_bar) findViewById(R.id.bottom_bar);
            bottomBar.initViews(initialFragment);
        }
        bottomBar.tabSwitchable = true;
        bottomBar.switchTab(bottomBar.currentTab);
        if (bottomBar.getCurrentFragment() != null && bottomBar.getCurrentFragment().getView() != null) {
            bottomBar.getCurrentFragment().getView().setVisibility(View.VISIBLE);
        }
        updatePersonalBadge(new Object());
    }

    @Override protected void onResume() {
        super.onResume();
        showBottomBar();

        paused = false;
    }

    @Override protected void onStop() {
        RxBus.get().unregister(this);
        super.onStop();
        paused = true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed here and super is skipped, so the default back handling
            // never runs. For example, presses at 0 ms and 1500 ms exit, while a second press at
            // 2500 ms only shows the toast again.
            if (!showBottomBar()) {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                } else {
                    // Closes the app database before finishing; no exit animation is played.
                    AppContext.getInstance().closeDatabase();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the gesture logic before the children, so scrolling inside child
        // views still moves the bar.
        onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private boolean showBottomBar() { // Moves the bottom bar back; returns whether it was moved out before
        if (barHeight == 0) {
            // Same lazy measurement as in onScroll, so the snap threshold in onTouchEvent has a
            // height to use.
            barHeight = bottomBar.getHeight();
        }
        if (bottomBar.getTranslationY() > 0) {
            bottomBar.setTranslationY(0);
            return true;
        } else {
            return false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float y = bottomBar.getTranslationY();
            // Snaps on finger-up. For example, with barHeight 150 the threshold is 105: y=120
            // animates to 150 (hidden), and y=60 animates back to 0.
            if (y >= barHeight * 0.7) {
                ObjectAnimator.ofFloat(bottomBar, "translationY", barHeight)
                        .setDuration(250)
                        .start();
            }
            if (y < barHeight * 0.7) {
                ObjectAnimator.ofFloat(bottomBar, "translationY", 0)
                        .setDuration(250)
                        .start();
            }
        }
        return gestureDetector.onTouchEvent(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report scrolls for this
            // gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Mostly horizontal scrolls leave the bar alone.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                return false;
            }
            if (AppContext.getInstance().disableBarScroll || bottomBar.currentTab == 5) {
                return false;
            }
            if (barHeight == 0) {
                barHeight = bottomBar.getHeight();
            }
            float preY = bottomBar.getTranslationY();
            // A positive distanceY means the finger moved up since the last event. For example,
            // preY 100 and distanceY 30 give min(30, 250) = 30, so the bar moves to 130.
            if (preY <= barHeight && distanceY > 0) { // 向上滑动，底栏下移隐藏
                float changeTo = Math.min(distanceY, barHeight + preY);
                bottomBar.setTranslationY(changeTo + preY);
            }
            // For example, preY 130 and distanceY -50 give min(50, 130) = 50, so the bar moves to
            // 80; the step never drives it below 0.
            if (preY >= 0 && distanceY < 0) { // 向下滑动，底栏上移显示
                float changeTo = Math.min(-distanceY, preY);
                bottomBar.setTranslationY(preY - changeTo);
            }

            // Subscribers to notifier hear about every vertical scroll that reaches this point,
            // whether or not the bar moved.
            notifier.dispatch();
            return false;
        }
    }

    public SubscriptionGroup notifier = new SubscriptionGroup();

    static {
        // Runs once when the class loads, before any instance, enabling AppCompat vector drawables
        // from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private boolean paused = false;

    private SubscriptionGroup.Listener badgeListener = new SubscriptionGroup.Listener() {
        @Override public void onEvent() {
            badgeHandler.sendEmptyMessage(2);
        }
    };

    /**
     * Created on the thread building the activity, normally the main thread, so badge updates
     * posted here run there.
     */
    private Handler badgeHandler = new Handler() {
        @Override public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    updatePersonalBadge(new Object());
                    break;
            }
        }
    };

    @Override public void onCountChanged(String topic, int count) {
        updateUnreadCount();
    }

    @Override public void onDataChangedWithPayload(int type, Object data, Bundle payload) {
        if (type == 69) {
            updatePersonalBadge(new Object());
        }
    }

    @Override public void onDataChanged(int type, Bundle msg) {
    }

    /**
     * RxBus calls this for events tagged "lpl", and the argument is ignored. Nothing changes until
     * the download list is loaded. Tab 5's badge shows when at least one game's computed status
     * falls in the listed set.
     */
    @Subscribe(tags={@Tag("lpl")})
    public void updatePersonalBadge(Object obj) {
        if (DownloadManager.getInstance().isListLoaded()) {
            int updateCount = 0;
            ArrayList<Game> gamesSnapshot = GameDataManager.getInstance().getGamesSnapshot();
            for (int i = 0; i < gamesSnapshot.size(); i++) {
                int stat = GameDownloadController.computeStatus(gamesSnapshot.get(i));
                switch (stat) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 13:
                    case 18:
                        updateCount++;
                        break;
                    default:
                        break;
                }
            }

            if (updateCount > 0) {
                bottomBar.setBadgeVisible(true, 5);
            } else {
                bottomBar.setBadgeVisible(false, 5);
            }
        }
    }

    /**
     * The personal badge shows the sum of unread messages and unread comments, and is hidden when
     * the sum is 0.
     */
    public void updateUnreadCount() {
        int commentCount = IMManager.getInstance().getUnreadMessageCount();
        int msgCount = commentCount +
                IMManager.getInstance().getUnreadCommentCount();

        if (msgCount > 0) {
            bottomBar.setPersonalityBadgeCount(true, msgCount);
        } else {
            bottomBar.setPersonalityBadgeCount(false, msgCount);
        }
    }
}
