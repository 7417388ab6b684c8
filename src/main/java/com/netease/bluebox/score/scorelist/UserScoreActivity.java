/*
 * Shows a player's score screen: a full-screen loading view first, then a swipe-refreshable,
 * bottom-paging list whose only adapter comes from the detail presenter, while the list presenter
 * is bound to the root layout. start packs the launch arguments into the Intent that onCreate
 * unpacks. onCreate builds two presenter/loader pairs and reloads both as its last step. Both
 * presenters call back into onEvent, which ends the loading view or the refresh spinner, stops
 * paging, reports errors or shows the blank view. A scroll listener recolours the header bar as
 * the first item scrolls out of sight.
 */
package com.netease.bluebox.score.scorelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.netease.bluebox.R;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;
import com.netease.ypw.android.business.activity.BaseActivity;
import com.netease.ypw.android.business.view.LoadingView;

import unnamed.ActivityErrorReporter;
import unnamed.ViewComponent;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.LoadMoreHelper;
import unnamed.ScoreDataSource;
import unnamed.ScoreDetailDataSource;
import unnamed.ScoreDetailLoader;
import unnamed.ScoreDetailPresenter;
import unnamed.ScoreListLoader;
import unnamed.ScoreListPresenter;

public class UserScoreActivity extends BaseActivity implements ViewComponent.OnEventListener {
    private VirtualLayoutManager layoutManager;
    private DelegateAdapter adapter;
    /**
     * Holds the XSwipeRefreshLayout that wraps the list; the layout manager, adapter, scroll
     * listener and refresh listeners are all set on this container.
     */
    private XSwipeRefreshLayout recyclerView;
    private LoadingView scoreLoadingView;
    private ScoreDataSource scoreDataSource;
    private ScoreListPresenter scoreListPresenter;
    private ScoreListLoader scoreListLoader;
    private ScoreDetailDataSource scoreDetailDataSource;
    private ScoreDetailPresenter scoreDetailPresenter;
    private ScoreDetailLoader scoreDetailLoader;
    private KzBlankView blankView;
    private TextView headLabel;
    private View info_layout;
    private View back_icon;
    private View divider;

    /**
     * Name and avatar are added only when non-empty, so onCreate reads null for them otherwise;
     * uid is always written, so the -1 fallback in onCreate only applies when the activity is
     * started some other way.
     */
    public static void start(Context context, String loginUserRoleId, String roomId, String targetRoleName, String avatar, int targetUid) {
        Intent intent = new Intent(context, UserScoreActivity.class);
        intent.putExtra("role_id", loginUserRoleId);
        intent.putExtra("sid", roomId);
        if (!TextUtils.isEmpty(targetRoleName)) {
            intent.putExtra("name", targetRoleName);
        }
        if (!TextUtils.isEmpty(avatar)) {
            intent.putExtra("avatar", avatar);
        }
        intent.putExtra("uid", targetUid);
        context.startActivity(intent);
    }

    @Override
    public String getScreenName() {
        return "ScoreActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String targerRoleName = getIntent().getStringExtra("name");
        String loginUserRoleId = getIntent().getStringExtra("role_id");
        String targerRoleAvatar = getIntent().getStringExtra("avatar");
        String roomId = getIntent().getStringExtra("sid");
        int uid = getIntent().getIntExtra("uid", -1);

        View view = LayoutInflater.from(this).inflate(R.layout.activity_score, null);
        setContentView(view);
        back_icon = findViewById(R.id.back_icon);
        back_icon.setSelected(false);
        back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        info_layout = findViewById(R.id.header_layout);
        headLabel = (TextView) findViewById(R.id.headlabel);
        divider = findViewById(R.id.divider);
        scoreLoadingView = (LoadingView) findViewById(R.id.loading_view);
        scoreLoadingView.setBgColor(R.color.ColorBgCard);
        scoreLoadingView.setFullScreen(true);
        // When the loading view fires its load listener, it repeats the first load from the end of
        // onCreate: loading text back on, then both loaders reloaded.
        scoreLoadingView.setOnLoadListener(new LoadMoreHelper.OnLoadListener() {
            @Override
            public void onLoad() {
                scoreLoadingView.startLoadingWithText("数据搜索中...");
                scoreDetailLoader.reload();
                scoreListLoader.reload();
            }
        });
        blankView = (KzBlankView) findViewById(R.id.blank);
        blankView.setImageDrawableId(R.drawable.blankpage07);
        blankView.setText("近30天内无战绩");
        // Stays hidden until onEvent receives event 101; a swipe refresh hides it again.
        blankView.setVisibility(View.GONE);

        scoreDataSource = new ScoreDataSource();
        scoreListPresenter = new ScoreListPresenter(loginUserRoleId);
        scoreListPresenter.setEventListener(this);
        // The list presenter is bound to the whole inflated layout and is never added to the
        // DelegateAdapter, which only gets the detail presenter's adapter below.
        scoreListPresenter.bindView(view);
        scoreListLoader = new ScoreListLoader(scoreListPresenter, scoreDataSource, loginUserRoleId);

        layoutManager = new VirtualLayoutManager(this);
        adapter = new DelegateAdapter(layoutManager);

        scoreDetailDataSource = new ScoreDetailDataSource();
        scoreDetailPresenter = new ScoreDetailPresenter(targerRoleName, targerRoleAvatar, loginUserRoleId, uid);
        scoreDetailPresenter.setEventListener(this);
        scoreDetailLoader = new ScoreDetailLoader(scoreDetailPresenter, scoreDetailDataSource, loginUserRoleId, roomId);

        adapter.addAdapter(scoreDetailPresenter.getAdapter());
        recyclerView = (XSwipeRefreshLayout) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        // Reaching the bottom pages only the detail loader; the list loader is only ever reloaded
        // as a whole.
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                scoreDetailLoader.loadMore();
            }
        });

        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Event 1 turns bottom paging off, so a refresh turns it back on before reloading;
                // it also hides the blank view that event 101 may have shown.
                recyclerView.setBottomRefreshable(true);
                blankView.setVisibility(View.GONE);
                scoreDetailLoader.reload();
                scoreListLoader.reload();
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 0: header fully shown, 1: header scrolling out, 2: header gone
            private int state;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView instanceof XRecyclerView) {
                    XRecyclerView xRecyclerView = (XRecyclerView) recyclerView;
                    View view = xRecyclerView.getFirstVisibleView();
                    int first = xRecyclerView.getFirstVisiblePosition();
                    // The state 0 and state 2 branches restyle only on entering that state, so
                    // repeated scroll callbacks do no work there; the state 1 branch runs on every
                    // callback because the fade depends on the current offset. Since state starts
                    // at the field default 0, early callbacks at position 0 leave the header as
                    // onCreate set it.
                    if (first == 0) {
                        if (state != 0) {
                            state = 0;
                            int color = getResources().getColor(R.color.new_color_box_bg);
                            info_layout.setBackgroundColor(color);
                            headLabel.setTextColor(getResources().getColor(R.color.new_color_4));
                            divider.setVisibility(View.GONE);
                            back_icon.setSelected(false);
                        }
                    } else if (first == 1 && view != null) {
                        state = 1;
                        // fade the header background by how far the item has scrolled out
                        float alpha = -view.getTop();
                        int color = getResources().getColor(R.color.new_color_box_bg);
                        // Alpha runs from 255 down toward 0 as the item's top moves up by its full
                        // height; for example, with a height of 200 and a top of -50 it gives
                        // 255*150/200 = 191.
                        int transparent = Color.argb((int)(255 * (view.getHeight() - alpha) / view.getHeight()), Color.red(color), Color.green(color), Color.blue(color));
                        info_layout.setBackgroundColor(transparent);
                    } else {
                        if (state != 2) {
                            state = 2;
                            info_layout.setBackgroundColor(getResources().getColor(R.color.new_color_4));
                            headLabel.setTextColor(getResources().getColor(R.color.new_color_1));
                            divider.setVisibility(View.VISIBLE);
                            back_icon.setSelected(true);
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The first load runs with the full-screen loading view showing, which is how onEvent
        // later tells it apart from a swipe refresh.
        scoreLoadingView.startLoadingWithText("数据搜索中...");
        scoreDetailLoader.reload();
        scoreListLoader.reload();
    }

    @Override
    public void onEvent(int eventID, Object data, Object extra) {
        // Both presenters register this activity, so an event may come from either; whether the
        // loading view is still showing decides between hiding it and stopping the swipe spinner.
        if (eventID == 0) {
            // data reloaded
            if (scoreLoadingView.isShowing()) {
                scoreLoadingView.hide();
            } else {
                recyclerView.finishRefresh();
            }
        } else if (eventID == 1) {
            // no more data
            recyclerView.setBottomRefreshable(false);
        } else if (eventID == 2) {
            // reload failed
            if (scoreLoadingView.isShowing()) {
                scoreLoadingView.showError("加载战绩列表失败");
            } else {
                recyclerView.finishRefresh();
                new ActivityErrorReporter(this, false);
            }
        } else if (eventID == 101) {
            // empty result
            blankView.setVisibility(View.VISIBLE);
        }
    }

}
