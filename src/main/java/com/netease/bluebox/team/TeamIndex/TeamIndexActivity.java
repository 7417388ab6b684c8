/*
 * Shows one team's page: a header with the team's avatar, name, up to five member portraits,
 * member count and background, a swipe-to-refresh list of posts, and a bottom button that changes
 * with the user's membership. The activity reads the team id from its intent, wires its views, and
 * then lets the TeamIndexContract presenter load data. The presenter calls back into showTeamInfo,
 * showTeamSetting, showFeeds and the other view methods. Those callbacks store the ForumInfo and
 * MemberRights in fields and rebind the header, bottom bar, manager button and list from them.
 * Screens opened from here report back through onActivityResult, and this page reports changes to
 * its caller in onBackPressed.
 */
package com.netease.bluebox.team.TeamIndex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.data.User;
import com.netease.bluebox.team.TeamAppliedActivity;
import com.netease.bluebox.team.TeamInfoActivity;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.bluebox.view.XSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit.HttpException;

import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.ActivityErrorReporter;
import unnamed.CommonDialog;
import unnamed.BasePresenter;
import unnamed.ThreadEditContract;
import unnamed.CreateThreadPresenterImpl;
import unnamed.DialogHelper;
import unnamed.Flags;
import unnamed.FeedItem;
import unnamed.ForumInfo;
import unnamed.ImageHelper;
import unnamed.MemberRights;
import unnamed.PostViewHolder;
import unnamed.PrefCache;
import unnamed.TeamIndexContract;
import unnamed.TeamRepositoryImpl;
import unnamed.ThreadItem;
import unnamed.ThreadListPresenter;
import unnamed.ThreadPostFragment;
import unnamed.VectorDrawableUtils;
import unnamed.ViewComponent;

/**
 * Acts both as the presenter's view and as the collapsing app bar's offset listener. teamInfo and
 * memberInfo may be null until the presenter delivers them, so every bind and update method below
 * checks for null first.
 */
public class TeamIndexActivity extends SecondaryBaseActivity implements TeamIndexContract.ContractView, AppBarLayout.OnOffsetChangedListener {
    private SimpleDraweeView backgroundView;
    private View imageMask;
    /**
     * Whether the header is treated as expanded. It is flipped only when the app bar offset
     * crosses the 150 px threshold, so the toolbar styling is redrawn once per crossing rather
     * than on every offset change.
     */
    private boolean expanded = true;

    private ThreadPostFragment actionHandler;
    private ThreadEditContract.Presenter teamObserver;
    private View infoGroup;
    private SimpleDraweeView iconView;
    private TextView descView;
    private TextView nameView;
    private TextView memberText;
    private TextView applyButton;
    private XSwipeRefreshLayout refreshLayout;
    private KzBlankView emptyView;
    private AppBarLayout appBarLayout;
    private View managerButton;
    private View managerBadge;
    private View bottomBar;

    private ForumInfo teamInfo;
    private MemberRights memberInfo;

    private FeedAdapter feedAdapter;
    private boolean loaded = false;
    /**
     * Set in onStop, so the next onResume after the page was hidden calls presenter.quitTeam to
     * reload membership.
     */
    boolean needsRefresh;
    /**
     * Set when a post was started from this page, so that onResume reloads the feed list once.
     */
    boolean resumeRefresh = false;
    private TeamIndexContract.Presenter presenter;
    private View feedsGroup;
    private View descGroup;

    private List<SimpleDraweeView> portraits;
    private View portraitGroup;
    private View memberGroup;
    private int teamId;
    private AccountLoginManager.AccountListener eventCallback;

    /**
     * The cast matches the declared parameter type. Assigning the presenter goes through
     * attachPresenter, which is the only place in this class that writes the presenter field.
     */
    @Override
    public void setPresenter(TeamIndexContract.Presenter basePresenter) {
        attachPresenter((TeamIndexContract.Presenter) basePresenter);
    }

    /**
     * The "id" extra carries the team id and is read back by readIntent. The startForResult
     * variants below put the same extra, so the caller gets the result that onBackPressed sets.
     */
    public static void start(Activity activity, int teamId) {
        Intent intent = new Intent(activity, TeamIndexActivity.class);
        intent.putExtra("id", teamId);
        activity.startActivity(intent);
    }

    public static void startForResult(Activity activity, int teamId, int reqCode) {
        Intent intent = new Intent(activity, TeamIndexActivity.class);
        intent.putExtra("id", teamId);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startForResult(Fragment fragment, int teamId, int reqCode) {
        Intent intent = new Intent(fragment.getContext(), TeamIndexActivity.class);
        intent.putExtra("id", teamId);
        fragment.startActivityForResult(intent, reqCode);
    }

    @Override
    protected String getPageName() {
        return "TeamIndex";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The team id is read before super.onCreate, so it is already set when the base class
        // setup runs. It is -1 if the extra is missing.
        readIntent();
        super.onCreate(savedInstanceState);
        needsRefresh = false;
        setContentView(R.layout.activity_team_index);
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                R.color.ColorIconInvert), "", null, null, null, null);
        appBarLine.setVisibility(View.GONE);
        appBar.setBackgroundColor(Color.TRANSPARENT);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        appBarLayout.addOnOffsetChangedListener(this);
        infoGroup = findViewById(R.id.info_group);
        iconView = (SimpleDraweeView) findViewById(R.id.icon);
        ImageHelper.tintImageView(iconView);

        feedsGroup = findViewById(R.id.feeds_gourp);
        emptyView = (KzBlankView) findViewById(R.id.empty);
        emptyView.setText("暂无帖子");
        emptyView.setImageDrawableId(R.drawable.blankpage07);
        refreshLayout = (XSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setLayoutManager(new LinearLayoutManager(this));
        // Adds a 36 px bottom gap under each row unless the next row is a sticky post (view type
        // 2), so consecutive sticky posts stack with no gap. For the last row, position + 1 is out
        // of range, the adapter returns -1, and the gap is applied.
        refreshLayout.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (parent.getAdapter() != null) {
                    int viewType = parent.getAdapter().getItemViewType(position + 1);
                    if (viewType != 2) {
                        rect.set(0, 0, 0, 36);
                    } else {
                        rect.set(0, 0, 0, 0);
                    }
                }
            }
        });
        descGroup = findViewById(R.id.desc_group);
        descView = (TextView) findViewById(R.id.desc);
        nameView = (TextView) findViewById(R.id.name);

        portraitGroup = findViewById(R.id.portrait_group);
        // The five portrait views are kept in layout order. bindMembers indexes them 0 to 4 and
        // relies on the list holding exactly five.
        portraits = new ArrayList<>();
        SimpleDraweeView portrait = (SimpleDraweeView) findViewById(R.id.portrait1);
        ImageHelper.tintImageView(portrait);
        portraits.add(portrait);
        portrait = (SimpleDraweeView) findViewById(R.id.portrait2);
        ImageHelper.tintImageView(portrait);
        portraits.add(portrait);
        portrait = (SimpleDraweeView) findViewById(R.id.portrait3);
        ImageHelper.tintImageView(portrait);
        portraits.add(portrait);
        portrait = (SimpleDraweeView) findViewById(R.id.portrait4);
        ImageHelper.tintImageView(portrait);
        portraits.add(portrait);
        portrait = (SimpleDraweeView) findViewById(R.id.portrait5);
        ImageHelper.tintImageView(portrait);
        portraits.add(portrait);
        memberGroup = findViewById(R.id.member_group);
        memberText = (TextView) findViewById(R.id.member_text);
        managerButton = findViewById(R.id.btn_manager);
        managerBadge = findViewById(R.id.manager_badge);
        managerButton.setOnClickListener(clickListener);
        bottomBar = findViewById(R.id.bottombar);
        applyButton = (TextView) findViewById(R.id.btn_apply);

        // Binding runs once here, while teamInfo and memberInfo are still null. This puts the
        // header, bottom bar, manager button and feeds area into their empty states until the
        // presenter responds.
        bindTeamInfo(teamInfo);
        bindMemberButton(memberInfo);
        updateManagerButton(teamInfo, memberInfo);
        updateFeedsVisibility(memberInfo);

        infoGroup.setOnClickListener(clickListener);
        appBarIcon.setOnClickListener(clickListener);
        backgroundView = (SimpleDraweeView) findViewById(R.id.bg);
        imageMask = findViewById(R.id.imageMask);
        ImageHelper.tintImageView(backgroundView);

        //初始化发帖管理类
        actionHandler = new ThreadPostFragment();
        //初始化发帖 presenter
        teamObserver = new CreateThreadPresenterImpl(actionHandler, teamId);
        // The post helper is tied to the apply button. Its pageIndex event marks the list for a
        // refresh when this page resumes.
        actionHandler.setPresenter(teamObserver);
        actionHandler.attachView(applyButton);
        //发帖事件触发后，返回页面时刷新列表
        actionHandler.addListener(new ViewComponent.OnEventListener() {
            @Override
            public void onEvent(int eventId, Object data, Object data2) {
                if (eventId == ThreadPostFragment.pageIndex) {
                    resumeRefresh = true;
                }
            }
        });

        // A pull-down refresh and reaching the bottom of the list both go to the presenter. The
        // null check covers gestures that arrive before a presenter is attached.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refresh();
                }
            }
        });
        // Hides the bottom bar after about 70 px of continuous downward scroll and shows it again
        // after 70 px upward. For example, dy values of 30, 30 and 20 give an offset of 80, which
        // hides the bar. A following dy of -10 reverses direction and resets the offset to -10
        // instead of subtracting from 80.
        refreshLayout.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A change of scroll direction restarts the running total from the current delta.
                // Same-direction deltas add up.
                if ((dy > 0 && scrollOffset <= 0) || (dy < 0 && scrollOffset >= 0)) {
                    scrollOffset = dy;
                } else {
                    scrollOffset += dy;
                }
                if (scrollOffset > 70 && bottomBar.getVisibility() == View.VISIBLE) {
                    bottomBar.setVisibility(View.GONE);
                }
                if (scrollOffset < -70 && bottomBar.getVisibility() == View.GONE) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            }
        });

        refreshLayout.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                if (presenter != null) {
                    presenter.loadMore();
                }
            }
        });

        //Observe login event to update view
        eventCallback = new AccountLoginManager.AccountListenerAdapter() {
            @Override
            public void onSuccess() {
                // After a successful login, presenter.quitTeam is called so the page reflects the
                // new account. The listener is removed again in onDestroy.
                presenter.quitTeam();
            }
        };
        AccountLoginManager.getInstance().addListener(eventCallback);

        // The presenter object is only constructed here and is not kept locally. The presenter
        // field must already be assigned through setPresenter before presenter.start() runs a few
        // lines below.
        new ThreadListPresenter(this, new TeamRepositoryImpl(), teamId);

        // The adapter has to be set before start(), because the presenter's callbacks such as
        // showFeeds and onFeedAdded go straight to it.
        feedAdapter = new FeedAdapter();
        refreshLayout.setAdapter(feedAdapter);

        presenter.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeRefresh (after a post) reloads only the feeds. needsRefresh (after any onStop)
        // calls quitTeam. Both flags are cleared before their calls, so each triggers at most once
        // per resume.
        if (resumeRefresh) {
            resumeRefresh = false;
            presenter.refreshFeeds();
        }
        if (needsRefresh) {
            needsRefresh = false;
            if (presenter != null) {
                presenter.quitTeam();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        needsRefresh = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean valid = false;
        // Only request 303, the team info screen opened from infoGroup, is handled here. Results
        // for request 302 from the manager screen fall through to default with no action.
        switch (requestCode) {
            case 303:
                if (resultCode == RESULT_OK && data != null) {
                    boolean quit = data.getBooleanExtra("quit", false);
                    String name = data.getStringExtra("name");
                    String avatar = data.getStringExtra("avatar");
                    String intro = data.getStringExtra("desc");
                    String background = data.getStringExtra("background");

                    // Name, avatar and intro are compared one by one, and any change triggers a
                    // single full bindTeamInfo. The background is checked on its own below and
                    // only reloads the image.
                    if (!teamInfo.name.equals(name)) {
                        teamInfo.name = name;
                        valid = true;
                    }
                    if (!teamInfo.avatar.equals(avatar)) {
                        teamInfo.avatar = avatar;
                        valid = true;
                    }
                    if (!teamInfo.intro.equals(intro)) {
                        teamInfo.intro = intro;
                        valid = true;
                    }
                    if (valid) {
                        bindTeamInfo(teamInfo);
                    }
                    if (!teamInfo.background.equals(background)) {
                        teamInfo.background = background;
                        loadBackground(teamInfo.background);
                    }

                    // Leaving the team marks the user as not joined (-2) before onBackPressed.
                    // That way the result sent to the caller carries the new membership type.
                    if (quit) {
                        memberInfo.memberType = -2;
                        onBackPressed();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // A result is set only when both team and member info have loaded. Otherwise the caller
        // receives no result data from this page.
        if (teamInfo != null && memberInfo != null) {
            intent.putExtra("id", teamId);
            intent.putExtra("name", teamInfo.name);
            intent.putExtra("avatar", teamInfo.avatar);
            intent.putExtra("desc", teamInfo.intro);
            intent.putExtra("memberType", memberInfo.memberType);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown undoes onCreate's registrations: the login listener, the post presenter, the
        // post helper and the team presenter are each released once.
        AccountLoginManager.getInstance().removeListener(eventCallback);
        teamObserver.stop();
        actionHandler.release();
        presenter.stop();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // -1 is the fallback when no "id" extra is present.
        teamId = intent.getIntExtra("id", -1);
    }

    private void loadBackground(String background) {
        // A non-empty URL loads through ImageHelper with a listener. The dark mask appears only
        // once the final image is set, so text over a blank background is not dimmed. Other image
        // events are ignored.
        if (!TextUtils.isEmpty(background)) {
            ImageHelper.loadImageWithRetry(backgroundView, background, new ControllerListener() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    onImageReady(id, (ImageInfo) imageInfo, animatable);
                }

                @Override
                public void onIntermediateImageSet(String id, Object imageInfo) {
                    onImagePreview(id, (ImageInfo) imageInfo);
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {

                }

                @Override
                public void onRelease(String id) {

                }

                public void onImageReady(String id, ImageInfo drawable, Animatable animatable) {
                    imageMask.setVisibility(View.VISIBLE);
                }

                public void onImagePreview(String id, ImageInfo drawable) {
                }
            }, false);
        } else {
            // An empty or null background hides the mask and clears the image view by giving it an
            // empty URI.
            imageMask.setVisibility(View.GONE);
            backgroundView.setImageURI(Uri.parse(""));
        }
    }

    @Override
    public void showFeeds(List<FeedItem> dataList) {
        // The refresh indicator is stopped and the list replaced before loaded is set.
        // updateEmptyState can only show the empty page after this first delivery.
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
        if (feedAdapter != null) {
            feedAdapter.setItems(dataList);
        }
        loaded = true;
        updateEmptyState();
    }

    @Override
    public void showError(int requestType, Throwable errorThrowable) {
        if (requestType == 2) {
            // For request type 2, an HTTP 403 is dropped without a message, and the refresh
            // indicator is also left unfinished in that case. Any other error is reported and
            // stops the indicator.
            if (!(errorThrowable instanceof HttpException && ((HttpException) errorThrowable).code() == 403)) {
                new ActivityErrorReporter(this).handleError(errorThrowable);
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                }
            }
        } else if (requestType == 5) {
            // Request type 5 errors use the reporter's two-argument constructor with true. Every
            // other type uses the default reporter.
            new ActivityErrorReporter(this, true).handleError(errorThrowable);
        } else {
            new ActivityErrorReporter(this).handleError(errorThrowable);
        }
    }

    @Override
    public void showLoading() {
        if (refreshLayout != null) {
            // While loading, bottom-refresh is switched off so loadMore is not requested again.
            // hideLoading below only redraws the list and does not switch it back on.
            refreshLayout.setBottomRefreshable(false);
        }
    }

    @Override
    public void hideLoading() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFeedAdded(int position, FeedItem newItem) {
        if (feedAdapter != null) {
            // Only notifies the adapter. The inserted item must already be in the list the adapter
            // holds, since newItem itself is not used.
            feedAdapter.notifyItemInserted(position);
        }
    }

    @Override
    public void onFeedUpdated(int position, FeedItem newItem) {
        if (feedAdapter != null) {
            // Notifies an insertion at the position, scrolls the list to it, and re-checks the
            // empty state so a first item replaces the empty page.
            feedAdapter.notifyItemInserted(position);
            refreshLayout.getRecyclerView().scrollToPosition(position);
            updateEmptyState();
        }
    }

    @Override
    public void showTeamInfo(ForumInfo info) {
        // New team info also re-evaluates the manager button, because its visibility depends on
        // the team's verified flag.
        teamInfo = info;
        bindTeamInfo(info);
        updateManagerButton(teamInfo, memberInfo);
    }

    @Override
    public void showTeamSetting(MemberRights rights) {
        // New rights change four things: the bottom button, the manager button, the manager badge
        // and whether posts or the description are shown.
        memberInfo = rights;
        bindMemberButton(rights);
        updateManagerButton(teamInfo, rights);
        updateFeedsVisibility(rights);
    }

    @Override
    public void setChangeEnabled(boolean isChange) {
        if (memberInfo != null) {
            // A successful change marks the user as joined (type 0) and shows a toast. A failed
            // change marks the application as pending (type -1). Either way the bottom button is
            // rebound to match.
            if (isChange) {
                Toast.makeText(this, "加入小组成功", Toast.LENGTH_SHORT).show();
                memberInfo.memberType = 0;
            } else {
                memberInfo.memberType = -1;
            }
            bindMemberButton(memberInfo);
        }
    }

    public void attachPresenter(TeamIndexContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Swipe-to-refresh is allowed only when the app bar is fully expanded (offset 0). This
        // keeps a downward drag inside a collapsed header from starting a refresh.
        if (verticalOffset >= 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
        // Collapsing past 150 px switches to the secondary-coloured back icon, shows the title and
        // text button, and puts the team name in the title once team info exists.
        if (verticalOffset < -150 && expanded) {
            expanded = false;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                    R.color.ColorIconSecondary));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextToolBar));
            appBarTextBtn.setVisibility(View.VISIBLE);
            if (teamInfo != null) {
                appBarTitle.setText(teamInfo.name);
            }
        }
        // Returning above the threshold restores the inverted icon and clears the title. The text
        // button becomes INVISIBLE rather than GONE, so it keeps its space.
        if (verticalOffset >= -150 && !expanded) {
            expanded = true;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback,
                    R.color.ColorIconInvert));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextMedalToolBar));
            appBarTitle.setText(null);
            appBarTextBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void bindTeamInfo(ForumInfo info) {
        if (info != null) {
            ImageHelper.loadImageDefault(iconView, info.avatar);
            nameView.setText(info.name);
            // The portrait and member rows are shown only once team info exists. With null info
            // they are INVISIBLE and keep their space, while the name and description keep
            // whatever text they had.
            portraitGroup.setVisibility(View.VISIBLE);
            memberGroup.setVisibility(View.VISIBLE);
            bindMembers(info.displayMembers);
            memberText.setText(info.population + "成员");
            descView.setText(info.intro);
            loadBackground(info.background);
        } else {
            portraitGroup.setVisibility(View.INVISIBLE);
            memberGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void bindMembers(List<User> users) {
        int size = 0;
        if (users != null) {
            size = users.size();
        }
        // Fills at most five portraits. For example, three users leave portraits 0 to 2 visible
        // and hide 3 and 4. Users past the fifth are ignored.
        for (int i = 0; i < 5; i++) {
            if (i < size) {
                portraits.get(i).setVisibility(View.VISIBLE);
                ImageHelper.loadImage(portraits.get(i), users.get(i).avatar);
            } else {
                portraits.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void bindMemberButton(MemberRights info) {
        if (info != null) {
            bottomBar.setVisibility(View.VISIBLE);
            // memberType maps to three button states: -2 is not joined ("join team"), -1 is
            // applied and waiting (grey, no click action), and any other value is joined ("publish
            // post").
            if (info.memberType == -2) {
                //not join
                applyButton.setText("加入小组");
                applyButton.setBackgroundResource(R.drawable.btn_round_green);
                applyButton.setTextColor(getResources().getColor(R.color.ColorButtonTextDown));
                applyButton.setOnClickListener(clickListener);
            } else if (info.memberType == -1) {
                //applied
                applyButton.setText("审核中");
                applyButton.setBackgroundResource(R.drawable.btn_sub_up);
                applyButton.setTextColor(getResources().getColor(R.color.text_button_gray));
                applyButton.setOnClickListener(null);
            } else {
                //joined
                applyButton.setText("发表帖子");
                applyButton.setBackgroundResource(R.drawable.btn_round_green);
                applyButton.setTextColor(getResources().getColor(R.color.ColorButtonTextDown));
                applyButton.setOnClickListener(clickListener);
            }
        } else {
            // With no rights loaded, the whole bottom bar is hidden and clicks are detached.
            bottomBar.setVisibility(View.GONE);
            applyButton.setOnClickListener(null);
        }
    }

    private void updateManagerButton(ForumInfo info, MemberRights self) {
        // The manager button is shown only to a user with the TEAM_MANAGE flag. The team must also
        // be verified, not yet loaded, or have a positive reviewTime.
        boolean avail = (info == null || info.verified);
        boolean isManager = (self != null && Flags.hasFlags(self.rights, Flags.TEAM_MANAGE));
        boolean unprocessed = (self != null && self.reviewTime > 0);
        if (!(avail || unprocessed) || !isManager) {
            managerButton.setVisibility(View.INVISIBLE);
        } else {
            managerButton.setVisibility(View.VISIBLE);
        }
        // The badge shows when reviewTime is newer than the value stored when the manager screen
        // was last opened. For example, a reviewTime of 1200 against a stored 1000 shows it.
        // Clicking the manager button saves 1200, and the badge hides.
        if (self != null && self.reviewTime > getLastManagerTime()) {
            managerBadge.setVisibility(View.VISIBLE);
        } else {
            managerBadge.setVisibility(View.GONE);
        }
    }

    private void updateEmptyState() {
        // The empty page appears only after the first showFeeds with zero items. Before any load
        // the list stays visible.
        if (loaded && feedAdapter.getItemCount() == 0) {
            refreshLayout.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFeedsVisibility(MemberRights memberInfo) {
        if (memberInfo == null) {
            feedsGroup.setVisibility(View.GONE);
            descGroup.setVisibility(View.GONE);
        } else {
            // Members with the TEAM_VIEW_FEEDS flag see the post list. Others see the team
            // description instead. With no rights loaded, both areas are hidden.
            if (Flags.hasFlags(memberInfo.rights, Flags.TEAM_VIEW_FEEDS)) {
                feedsGroup.setVisibility(View.VISIBLE);
                descGroup.setVisibility(View.GONE);
            } else {
                feedsGroup.setVisibility(View.GONE);
                descGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    private long getLastManagerTime() {
        // The stored time is kept per logged-in user and per team id. When no one is logged in it
        // is 0, so any positive reviewTime shows the badge.
        if (AccountManager.isLoggedIn()) {
            return PrefCache.getLongFromPrefs(AccountManager.getCurrentUserId(),
                    "last_team_manager_time", String.valueOf(teamId), 0L);
        }
        return 0;
    }

    private void saveLastManagerTime() {
        // Saves the current reviewTime as "seen" for this user and team. It is skipped when no one
        // is logged in or rights are missing.
        if (AccountManager.isLoggedIn() && memberInfo != null) {
            PrefCache.putObjectInPrefs(AccountManager.getCurrentUserId(),
                    "last_team_manager_time", String.valueOf(teamId), Long.valueOf(memberInfo.reviewTime));
        }
    }

    private void showApplyDialog() {
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_apply, null);
        builder.setView(contentView);
        builder.setCancelable(true);
        final CommonDialog dialog = builder.create();
        final View positiveButton = contentView.findViewById(R.id.dialog_positive_btn);
        View negativeButton = contentView.findViewById(R.id.dialog_negative_btn);
        final EditText applyInfo = (EditText) contentView.findViewById(R.id.apply_info);
        // The send button is enabled only while the application text is non-empty.
        applyInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });
        // The text is set after the watcher is added, so the watcher runs on the pre-filled text
        // and enables the send button from the start.
        applyInfo.setText("我想加入你们小组");
        TextView title = (TextView) contentView.findViewById(R.id.title);
        if (teamInfo != null) {
            title.setText("申请加入“" + teamInfo.name + "”小组");
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Both buttons close the dialog. Only the send button submits the entered text
                // through presenter.postFeed.
                if (view == positiveButton) {
                    presenter.postFeed(applyInfo.getText().toString());
                }
            }
        };
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        dialog.show();
    }

    /**
     * Created when the activity is constructed, so it is non-null when onCreate attaches it. One
     * listener serves the back icon, the manager button, the info header and the apply button,
     * told apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == appBarIcon) {
                onBackPressed();
            } else if (view == managerButton) {
                if (teamInfo != null && memberInfo != null) {
                    saveLastManagerTime();
                    updateManagerButton(teamInfo, memberInfo);
                    //Go to manage teams
                    Intent intent = new Intent(TeamIndexActivity.this, TeamAppliedActivity.class);
                    intent.putExtra("id", teamId);
                    startActivityForResult(intent, 302);
                }
            } else if (view == infoGroup) {
                if (teamInfo != null) {
                    Intent intent = new Intent(TeamIndexActivity.this, TeamInfoActivity.class);
                    intent.putExtra("id", teamId);
                    startActivityForResult(intent, 303);
                }
            } else if (view == applyButton) {
                if (teamInfo != null && memberInfo != null) {
                    // For a user who has not joined, a verified team asks for an application
                    // message through the dialog. An unverified team is joined directly by posting
                    // an empty message.
                    if (memberInfo.memberType == -2) {
                        if (teamInfo.verified) {
                            showApplyDialog();
                        } else {
                            presenter.postFeed("");
                        }
                    } else if (memberInfo.memberType != -1) {
                        // Accounts that are not formal are asked to log in instead of starting a
                        // post.
                        if (AccountManager.isFormalAccount()) {
                            actionHandler.refresh();
                            resumeRefresh = true;
                        } else {
                            DialogHelper.showLoginRequiredDialog(TeamIndexActivity.this);
                        }
                    }
                }
            }
        }
    };

    /**
     * Holder for rows whose type is not 1 or 2. Its view is an empty, GONE View, so such rows take
     * no space.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for a sticky post: a title plus a divider. A click opens the thread detail.
     */
    static class StickyPostViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        View dividerView;

        /**
         * The ThreadItem from the last bind. The click handler reads it, so a click before any
         * bind or with null data does nothing.
         */
        ThreadItem teamInfo;

        private StickyPostViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            dividerView = itemView.findViewById(R.id.full_divider);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (teamInfo != null) {
                        ThreadDetailActivity.start((Activity) view.getContext(), teamInfo.id, "teamIndex_feed");
                    }
                }
            });
        }

        /**
         * The feed item's data is cast to ThreadItem. The title is left unchanged when the data is
         * null.
         */
        private void bind(FeedItem teamFeedInfo){
            teamInfo = (ThreadItem) teamFeedInfo.data;
            if (teamInfo != null) {
                titleView.setText(teamInfo.title);
            }
        }

        /**
         * INVISIBLE keeps the divider's space, so row height stays the same with or without the
         * line.
         */
        private void setDividerVisible(boolean visible) {
            dividerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Adapter over the presenter's FeedItem list. Each item's type chooses the row: 1 for a post,
     * 2 for a sticky post, and anything else for an empty hidden row.
     */
    class FeedAdapter extends RecyclerView.Adapter {
        private List<FeedItem> items;

        private PostViewHolder.ItemListener itemClickListener = new PostViewHolder.ItemListener() {
            @Override
            public void onItemClick(View view, FeedItem item, PostViewHolder holder) {
                if (item != null && presenter != null) {
                    ThreadItem thread = (ThreadItem) item.data;
                    if (thread != null) {
                        ThreadDetailActivity.start((Activity) view.getContext(), thread.id, "teamIndex_feed");
                    }
                }
            }

            @Override
            public void onUnlikeClick(View view, FeedItem item, PostViewHolder holder) {

            }
        };

        private FeedAdapter() {
        }

        /**
         * Keeps the given list reference and redraws everything. Later insert notifications index
         * into this same list.
         */
        private void setItems(List<FeedItem> dataList) {
            items = dataList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            // Post rows hide their unlike group, so this page offers no unlike action.
            if (viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_post, viewGroup, false);
                holder = new PostViewHolder(view, itemClickListener);
                ((PostViewHolder) holder).unlikeGroup.setVisibility(View.GONE);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sticky_post, viewGroup, false);
                holder = new StickyPostViewHolder(view);
            } else {
                // Unknown types get an empty, GONE view, so bad or missing data produces no
                // visible row.
                View view = new View(viewGroup.getContext());
                view.setVisibility(View.GONE);
                holder = new EmptyViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof PostViewHolder) {
                ((PostViewHolder) viewHolder).bind(items.get(position), -1);
            } else if (viewHolder instanceof StickyPostViewHolder){
                ((StickyPostViewHolder) viewHolder).bind(items.get(position));
                // Like the item decoration, the divider depends on the next row. It is drawn only
                // when the next row is not another sticky post, so a run of sticky posts ends with
                // one line.
                if (getItemViewType(position + 1) != 2) {
                    ((StickyPostViewHolder) viewHolder).setDividerVisible(true);
                } else {
                    ((StickyPostViewHolder) viewHolder).setDividerVisible(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 for a missing list, an out-of-range position (the callers ask for
            // position + 1), a null item or null data. All of these fall to the empty row type.
            if (items == null) {
                return -1;
            }
            if ((position < items.size())
                    && items.get(position) != null &&
                    items.get(position).data != null) {
                return items.get(position).type;
            } else {
                return -1;
            }
        }
    }
}
