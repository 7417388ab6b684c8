/*
 * Shows the signed-in player's match record as a list with three kinds of rows: a summary row, a
 * title row, and one row per battle. The row data is read from the GameDataManager singleton.
 * Loading is a chain in which each step starts the next one on the main thread when it succeeds:
 * the server list (only if it is empty), then the overall score for the selected server, then
 * pages of battles. selectedIndex, overallLoaded and pageIndex are the shared state that loadData
 * checks to choose its step, and reloadAll and onRefreshData reset them to restart the chain.
 * onResume and onHiddenChanged watch the current user id and choose between the login placeholder
 * and a full reload.
 */
package com.netease.bluebox.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.account.LoginActivity;
import com.netease.bluebox.activity.DetailScoreActivity;
import com.netease.bluebox.activity.SwitchAccountActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.score.bean.PerGameScore;
import com.netease.bluebox.score.singlebattle.SingleBattleActivity;
import com.netease.bluebox.view.HeaderLinerLayout;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.BattleStats;
import unnamed.CommonUtils;
import unnamed.DeviceInfo;
import unnamed.ErrorView;
import unnamed.GameDataManager;
import unnamed.ImageHelper;
import unnamed.MenuPopup;
import unnamed.PlayerStats;
import unnamed.WeakViewErrorReporter;

/**
 * 真实战绩
 */
public class ScoreFragment extends BaseTopFragment
{
    /**
     * The summary row at position 0. bind reads the role from GameDataManager each time, so it
     * must run only after setRole. getItemCount returns zero while hasRole is false, which keeps
     * this row from being bound before then.
     */
    class OverallHolder extends RecyclerView.ViewHolder
    {
        private SimpleDraweeView avatar;
        private View summaryLayout;
        private TextView nicknameText;
        private TextView serverNameText;
        private TextView totalGamesText;
        private TextView totalWinText;
        private TextView top10Text;
        private TextView kdText;
        private TextView ratingText;
        private TextView rankText;

        private OverallHolder(View itemView)
        {
            super(itemView);

            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            ImageHelper.tintImageView(avatar);
            summaryLayout = itemView.findViewById(R.id.summary_layout);
            nicknameText = (TextView) itemView.findViewById(R.id.nickname);
            serverNameText = (TextView) itemView.findViewById(R.id.server_name);
            totalGamesText = (TextView) itemView.findViewById(R.id.total_game_count);
            totalWinText = (TextView) itemView.findViewById(R.id.total_win);
            top10Text = (TextView) itemView.findViewById(R.id.top_10);
            kdText = (TextView) itemView.findViewById(R.id.kd);
            ratingText = (TextView) itemView.findViewById(R.id.rating);
            rankText = (TextView) itemView.findViewById(R.id.rank);
        }

        /**
         * Fills the row from the stored role and from the server name at selectedIndex. Both click
         * listeners are set again on every bind, so each rebind replaces the previous ones.
         */
        private void bind()
        {
            PlayerStats role = GameDataManager.getInstance().getRole();
            ImageHelper.loadImageDefault(avatar, role.getAvatarUrl());
            nicknameText.setText(role.roleName);
            serverNameText.setText(GameDataManager.getInstance().getServerNameAt(selectedIndex));
            totalGamesText.setText("总场数 " + role.totalGames);
            totalWinText.setText("获胜 " + role.totalWins);
            top10Text.setText("前十数 " + role.top10Count);
            kdText.setText("K/D " + role.getKdText());
            ratingText.setText(String.valueOf(role.getRatingText()));
            rankText.setText(role.getRankText());

            serverNameText.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    showServerPicker();
                }
            });

            summaryLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The detail screen opens only while overallLoaded is true. onRefreshData
                    // clears the flag, so a tap during a refresh does nothing until the new
                    // summary arrives. The index extra passes the current server selection to the
                    // detail screen.
                    if (overallLoaded) {
                        Intent intent = new Intent(getActivity(), DetailScoreActivity.class);
                        intent.putExtra("index", selectedIndex);
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * The popup is 116 dp wide and drops 5 dp below the server name. Picking the server that
         * is already selected does nothing. Picking another one updates selectedIndex and calls
         * onRefreshData, which clears overallLoaded and pageIndex. loadData then fetches that
         * server's summary and then its first page.
         */
        private void showServerPicker()
        {
            MenuPopup popup = new MenuPopup(getContext(), CommonUtils.dpToPxDefault(116), ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setItems(GameDataManager.getInstance().getServerNames());
            popup.setOnItemClickListener(new MenuPopup.OnItemClickListener()
            {
                @Override
                public void onItemClick(int index)
                {
                    if (selectedIndex != index) {
                        selectedIndex = index;
                        onRefreshData();
                    }
                }
            });
            popup.showAsDropDown(serverNameText, 0, CommonUtils.dpToPxDefault(5));
        }
    }

    /**
     * The fixed title row at position 1. It has nothing to bind.
     */
    class TitleHolder extends RecyclerView.ViewHolder
    {

        private TitleHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * One row per battle. The item field holds the battle last bound, so the click listener,
     * created once in the constructor, always opens whatever this recycled row currently shows.
     */
    class ScoreItemHolder extends RecyclerView.ViewHolder
    {
        private BattleStats item;
        private TextView timeText;
        private TextView ratingText;
        private ImageView ratingChange;
        private TextView killCountText;
        private TextView levelText;
        private ImageView[] ratingIcons;
        private TextView no1Text;

        private ScoreItemHolder(View itemView)
        {
            super(itemView);

            timeText = (TextView) itemView.findViewById(R.id.time);
            ratingText = (TextView) itemView.findViewById(R.id.rating);
            ratingChange = (ImageView) itemView.findViewById(R.id.rating_change);
            killCountText = (TextView) itemView.findViewById(R.id.kill_count);
            levelText = (TextView) itemView.findViewById(R.id.level);
            no1Text = (TextView) itemView.findViewById(R.id.no1);

            // These icons show team size: the first one for game type one, the first two for game
            // type two, and all four for any other type.
            ratingIcons = new ImageView[4];
            ratingIcons[0] = (ImageView) itemView.findViewById(R.id.imageView1);
            ratingIcons[1] = (ImageView) itemView.findViewById(R.id.imageView2);
            ratingIcons[2] = (ImageView) itemView.findViewById(R.id.imageView3);
            ratingIcons[3] = (ImageView) itemView.findViewById(R.id.imageView4);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // item stays null until the first bind, so a tap before then is ignored.
                    if (item != null) {
                        Intent intent = new Intent(v.getContext(), SingleBattleActivity.class);
                        PlayerStats role = GameDataManager.getInstance().getRole();
                        intent.putExtra("data", toPerGameScore(item));
                        intent.putExtra("avatar", role.getAvatarUrl());
                        intent.putExtra("name", role.roleName);
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }

        /** The battle as SingleBattleActivity reads it; game type 1 and 2 are solo and duo, others squad. */
        private PerGameScore toPerGameScore(BattleStats item)
        {
            PerGameScore score = new PerGameScore();
            score.battleId = item.space;
            score.roleName = item.roleName;
            // The server name comes from the selection at the moment of the tap, not from the
            // battle itself.
            score.serverName = GameDataManager.getInstance().getServerNameAt(selectedIndex);
            score.kill = item.kill;
            score.damage = item.damage;
            score.rating = item.synthesisScore;
            score.rank = item.rank;
            score.grade = item.getGradeLetter();
            score.teamSize = item.isGameTypeOne() ? 1 : item.isGameTypeTwo() ? 2 : 4;
            score.createTime = item.createTime;
            return score;
        }

        /**
         * Each branch below sets the visibility, image or colour of every view it touches, because
         * rows are recycled. A view left unset would keep the state of the previous battle shown
         * in it.
         */
        private void bind(BattleStats item)
        {
            this.item = item;

            timeText.setText(item.formatTime());
            if (item.isGameTypeOne()) {
                ratingIcons[0].setVisibility(View.VISIBLE);
                ratingIcons[1].setVisibility(View.GONE);
                ratingIcons[2].setVisibility(View.GONE);
                ratingIcons[3].setVisibility(View.GONE);
            } else if (item.isGameTypeTwo()) {
                ratingIcons[0].setVisibility(View.VISIBLE);
                ratingIcons[1].setVisibility(View.VISIBLE);
                ratingIcons[2].setVisibility(View.GONE);
                ratingIcons[3].setVisibility(View.GONE);
            } else {
                ratingIcons[0].setVisibility(View.VISIBLE);
                ratingIcons[1].setVisibility(View.VISIBLE);
                ratingIcons[2].setVisibility(View.VISIBLE);
                ratingIcons[3].setVisibility(View.VISIBLE);
            }

            ratingText.setText(String.valueOf(item.synthesisScore));
            // An incRating of zero hides the arrow with INVISIBLE, which keeps its space in the
            // layout. A negative value such as -12 shows the down arrow, and a positive value
            // shows the up arrow.
            if (item.incRating != 0) {
                ratingChange.setVisibility(View.VISIBLE);
                if (item.incRating < 0) {
                    Drawable icon = getResources().getDrawable(R.drawable.icon_down_arrow);
                    ratingChange.setImageDrawable(icon);
                } else {
                    Drawable icon = getResources().getDrawable(R.drawable.icon_up_arrow);
                    ratingChange.setImageDrawable(icon);
                }
            } else {
                ratingChange.setVisibility(View.INVISIBLE);
            }
            killCountText.setText(String.valueOf(item.kill));
            levelText.setText(item.getGradeLetter());
            // Grade A uses new_color_box_1 and grade S uses new_color_box_2. Any other grade falls
            // through to new_color_27.
            if (item.isGradeA())
            {
                levelText.setTextColor(getContext().getResources().getColor(R.color.new_color_box_1));
            }
            else if (item.isGradeS())
            {
                levelText.setTextColor(getContext().getResources().getColor(R.color.new_color_box_2));
            }
            else
            {
                levelText.setTextColor(getContext().getResources().getColor(R.color.new_color_27));
            }
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the
            // first-place mark shows.
            if (item.isFirstPlace()) {
                no1Text.setVisibility(View.VISIBLE);
            } else {
                no1Text.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The view type depends only on position: 0 is the summary, 1 is the title and any later
     * position is a battle. Position p shows the battle at item index p - 2.
     */
    class ScoreAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // getItemViewType returns only 0, 1 or 2, so each call matches one of the branches
            // below.
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_overall, parent, false);
                holder = new OverallHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_title, parent, false);
                holder = new TitleHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_item, parent, false);
                holder = new ScoreItemHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof OverallHolder) {
                OverallHolder overall = (OverallHolder)holder;
                overall.bind();
            } else if (holder instanceof ScoreItemHolder) {       // 列表项从第 3 行开始
                ScoreItemHolder item = (ScoreItemHolder)holder;
                // The two header rows are skipped: position 2 shows battle index 0, and position 5
                // shows index 3.
                item.bind(GameDataManager.getInstance().getItemAt(position - 2));
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position == 0) {
                return 0;
            }
            if (position == 1) {
                return 1;
            }
            return 2;
        }

        @Override
        public int getItemCount()
        {
            // With a role loaded and 20 battles the count is 22. Without a role it is 0, so not
            // even the summary row is drawn before the overall score arrives.
            return GameDataManager.getInstance().hasRole() ? GameDataManager.getInstance().getItemCount() + 2 : 0;
        }
    }

    private HeaderLinerLayout headerLayout;
    private XSwipeRefreshLayout refreshLayout;
    private LoadingView loadingView;
    private ScoreAdapter adapter;
    private View emptyLoginView;
    private View loginButton;
    private View emptyErrorView;
    private View retryButton;
    private View downloadButton;
    private View switchAccountButton;
    /**
     * Index into GameDataManager's server list, used by every request and by the server name
     * label. reloadAll resets it to 0, while onRefreshData keeps it.
     */
    private int selectedIndex;
    /**
     * Set to true once the overall score is stored. loadData reads it to choose between fetching
     * the summary and fetching the next page.
     */
    private boolean overallLoaded;
    /**
     * Makes the first onResume call updateView even when the user id equals the initial value.
     */
    private boolean firstResume;
    /**
     * The user id seen when the view was last updated. A different id seen on resume or show
     * triggers updateView.
     */
    private int lastAccountState;
    /**
     * The offset sent with the next page request. 0 means the first page, which on success
     * replaces the stored items instead of appending to them.
     */
    private int pageIndex;

    @Override
    public String getPageName()
    {
        return "ScoreFragment";
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
    {
        Animation anim;
        // A custom animation is built only when one is requested. Its start notifies
        // the tab listener, and only for entering.
        if (nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override public void onAnimationStart(Animation animation)
                {
                    if (enter) {
                        tabListener.onEvent();
                    }
                }

                @Override public void onAnimationEnd(Animation animation)
                {
                }

                @Override public void onAnimationRepeat(Animation animation)
                {
                }
            });
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    /**
     * This state is set only here, not in onCreateView, so it lasts for the fragment instance
     * across recreations of its view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        firstResume = true;
        lastAccountState = 0;
        pageIndex = 0;
        overallLoaded = false;
        selectedIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_score, container, false);

        headerLayout = (HeaderLinerLayout) view.findViewById(R.id.recommand_main_layout);
        refreshLayout = (XSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        emptyLoginView = view.findViewById(R.id.empty1);
        loginButton = view.findViewById(R.id.login_btn);
        emptyErrorView = view.findViewById(R.id.empty2);
        retryButton = view.findViewById(R.id.retry_btn);
        downloadButton = view.findViewById(R.id.download_btn);
        switchAccountButton = view.findViewById(R.id.switch_account_btn);

        refreshLayout.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Pulling down reloads from the first page for the same server. Reaching the bottom calls
        // loadData, which, with overallLoaded true, fetches the page at pageIndex.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onRefreshData();
            }
        });
        refreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener()
        {
            @Override
            public void onBottomRefresh()
            {
                loadData();
            }
        });

        adapter = new ScoreAdapter();
        refreshLayout.setAdapter(adapter);

        loadingView.setFullOpaque();
        // Retry from the loading view's error state re-enters loadData at whichever step the
        // current state points to.
        loadingView.setOnLoadListener(new ErrorView.LoadingCallback()
        {
            @Override
            public void onRetry()
            {
                loadingView.showLoadingWithMessage("数据搜索中...");
                loadData();
            }
        });
        return view;
    }

    /**
     * When the fragment is shown again, only a change in the user id triggers updateView, so
     * switching tabs alone does not reload.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            int accountState = AccountManager.getCurrentUserId();
            if (accountState != lastAccountState) {
                lastAccountState = accountState;
                updateView();
            }
        }
    }

    /**
     * The first resume always records the user id and builds the view. Later resumes rebuild only
     * if a different user is signed in.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        int accountState = AccountManager.getCurrentUserId();
        if (firstResume) {
            firstResume = false;
            lastAccountState = accountState;
            updateView();
        } else {
            if (accountState != lastAccountState) {
                lastAccountState = accountState;
                updateView();
            }
        }
    }

    /**
     * Header scrolling stays off until a page with items arrives. A formal account hides both
     * placeholders and reloads everything under the loading message. Any other account gets the
     * login placeholder and its button.
     */
    private void updateView()
    {
        headerLayout.setHeadScrollable(false);
        if (AccountManager.isFormalAccount()) {
            emptyLoginView.setVisibility(View.GONE);
            emptyErrorView.setVisibility(View.GONE);

            loadingView.showLoadingWithMessage("数据搜索中...");
            reloadAll();
        } else {
            emptyLoginView.setVisibility(View.VISIBLE);
            // Making the placeholder clickable means it consumes taps instead of letting them
            // reach the views beneath it.
            emptyLoginView.setFocusable(true);
            emptyLoginView.setClickable(true);
            emptyErrorView.setVisibility(View.GONE);

            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shown when the server list comes back empty or when no battles are stored after a page
     * loads. It offers a retry, a game download and an account switch.
     */
    public void showErrorState()
    {
        headerLayout.setHeadScrollable(false);
        emptyErrorView.setVisibility(View.VISIBLE);
        emptyErrorView.setFocusable(true);
        emptyErrorView.setClickable(true);
        emptyLoginView.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The retry hides this panel and resumes the chain from loadData, so a missing
                // server list is requested again and a known one goes on to the summary or the
                // list.
                emptyErrorView.setVisibility(View.GONE);
                loadingView.showLoadingWithMessage("数据搜索中...");
                loadData();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The game detail is mapped on the main thread to a URL. The CDN URL is used when
                // it is non-empty, otherwise the plain download URL. The result is null when the
                // game or its default pack is missing. The browser opens only for a non-empty URL.
                ApiService.getInstance().api.acquireGameDetail(25343, DeviceInfo.getModel(),
                        DeviceInfo.getManufacturer()).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).map(new Func1<Game, String>() {
                    @Override
                    public String call(Game game)
                    {
                        String url = null;
                        if (game != null && game.m_defaultPack != null) {
                            String cdnUrl = game.m_defaultPack.mApkDownloadUrlCdn;
                            url = game.m_defaultPack.mApkDownloadUrl;
                            if (!CommonUtils.isEmpty(cdnUrl)) {
                                url = cdnUrl;
                            }
                        }
                        return url;
                    }
                }).subscribe((url) -> {
                            if (!CommonUtils.isEmpty(url)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }

                        , (e) -> {

                        });
            }
        });
        // Opens the account switch screen. On return, onResume compares the user id and reloads
        // only if it changed.
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SwitchAccountActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Can be called before onCreateView has created refreshLayout, hence the null check.
     * startRefresh is expected to lead to the same onRefreshData path as a pull-down.
     */
    @Override
    public void refresh()
    {
        if (refreshLayout != null) {
            refreshLayout.startRefresh();
        }
    }

    /**
     * Unlike onRefreshData, this returns to the first server and calls reset on the shared data
     * before starting. loadData then fetches the server list whenever it is empty.
     */
    private void reloadAll()
    {
        selectedIndex = 0;
        GameDataManager.getInstance().reset();
        refreshLayout.setBottomRefreshable(true);
        pageIndex = 0;
        overallLoaded = false;
        loadData();
    }

    /**
     * Keeps the server selection and cached servers but clears paging and overallLoaded. With
     * servers present, loadData goes to loadOverallScore and then to the first page.
     */
    private void onRefreshData()
    {
        refreshLayout.setBottomRefreshable(true);
        pageIndex = 0;
        overallLoaded = false;
        loadData();
    }

    /**
     * Picks the first step not yet done. For example, with servers cached, overallLoaded true and
     * pageIndex at the last returned offset, only the next page is requested.
     */
    private void loadData()
    {
        if (GameDataManager.getInstance().isServerListEmpty()) {
            loadServerList();
        } else if (!overallLoaded) {
            loadOverallScore();
        } else {
            loadScoreList();
        }
    }

    /**
     * A non-empty list is stored and the chain continues to the summary. An empty list stops the
     * chain and shows the error panel. A request failure is reported through the loading view, and
     * onCode only stops the refresh spinner.
     */
    private void loadServerList()
    {
        String token = AccountManager.getTokenString();
        ApiService.getInstance().api.getGameServerList(token)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((response) -> {
                    if (!response.isEmpty()) {
                        GameDataManager.getInstance().addServers(response);
                        loadOverallScore();
                    } else {
                        showErrorState();
                        loadingView.hide();
                        refreshLayout.finishRefresh();
                    }
        }, new WeakViewErrorReporter(loadingView) {

            @Override
            public void onCode(int errorCode)
            {
                refreshLayout.finishRefresh();
            }
        });
    }

    private void loadOverallScore()
    {
        // The role is stored before loadScoreList runs, so once the first page arrives
        // getItemCount is non-zero and the summary appears together with the battles.
        int serverId = GameDataManager.getInstance().getServerIdAt(selectedIndex);
        String token = AccountManager.getTokenString();
        ApiService.getInstance().api.getOverallScore(serverId, token)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((role) -> {
            GameDataManager.getInstance().setRole(role);
            overallLoaded = true;
            loadScoreList();
        }, new WeakViewErrorReporter(loadingView) {

            @Override
            public void onCode(int errorCode)
            {
                refreshLayout.finishRefresh();
            }
        });
    }

    private void loadScoreList()
    {
        int serverId = GameDataManager.getInstance().getServerIdAt(selectedIndex);
        String token = AccountManager.getTokenString();
        // Requests 20 battles starting at pageIndex for the selected server.
        ApiService.getInstance().api.getGameScoreList(serverId, pageIndex, 20, token)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe((response) -> {
                    refreshLayout.finishRefresh();
                    // The first page replaces any earlier battles and removes the loading overlay.
                    // Later pages are appended.
                    if (pageIndex == 0) {
                        GameDataManager.getInstance().clearItems();
                        loadingView.hide();
                    }
                    // When the server marks the list finished, bottom refresh is turned off.
                    // Otherwise pageIndex takes the server's next offset, so if meta.next.offset
                    // is 20, the next bottom refresh requests offset 20.
                    if (response.isFinish()) {      // 列表拉取结束
                        refreshLayout.setBottomRefreshable(false);
                    } else {
                        pageIndex = response.meta.next.offset;
                    }
                    GameDataManager.getInstance().addItems(response.data);
                    adapter.notifyDataSetChanged();
                    // An empty list after adding shows the error panel, with header scrolling left
                    // off. Otherwise header scrolling is turned on.
                    if (GameDataManager.getInstance().isItemListEmpty()) {
                        showErrorState();
                    } else {
                        headerLayout.setHeadScrollable(true);
                    }
                }, new ActivityErrorReporter(getActivity()) {
                    @Override
                    public void onCode(int errorCode)
                    {
                        // A failed first page puts the loading view into its error state with a
                        // retry. A failed later page only stops the spinner, keeping the rows
                        // already shown. pageIndex is unchanged either way, so the next attempt
                        // asks for the same page.
                        if (pageIndex == 0) {
                            loadingView.showError("加载战绩列表失败");
                        }
                        refreshLayout.finishRefresh();
                    }
                });
    }
}
