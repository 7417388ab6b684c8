/*
 * Shows a friends ranking board that reads a ranking type from the launching intent and asks
 * StatusSectionPresenter to load that ranking. The presenter reports back through
 * rankView.showRank, which fills the bottom self-rank chunk, puts the first-ranked user into the
 * header, and hands the list to RankAdapter. As the app bar collapses past 150 pixels,
 * onOffsetChanged switches the toolbar between a transparent look and one that shows a title.
 */
package com.netease.bluebox.box_module.rank;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.data.UserRank;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;

import java.util.List;

import unnamed.ActivityErrorReporter;
import unnamed.VectorDrawableUtils;
import unnamed.ImageHelper;
import com.alibaba.android.vlayout.DelegateAdapter;
import unnamed.PromotionPresenter;
import unnamed.RankAdapter;
import unnamed.ErrorReporter;
import unnamed.RankContract;
import unnamed.StatusSectionPresenter;

public class FollowRankBoardActivity extends SecondaryBaseActivity implements AppBarLayout.OnOffsetChangedListener {

    private StatusSectionPresenter presenter;
    private RankAdapter rankAdapter;
    private AppBarLayout appBarLayout;
    private VirtualLayoutManager layoutManager;
    private DelegateAdapter adapter;

    @Bind(R.id.user_header)
    SimpleDraweeView mUserHeader;
    @Bind(R.id.user_avatar)
    SimpleDraweeView mUserAvatar;
    @Bind(R.id.user_name)
    TextView mUserName;
    @Bind(R.id.user_me)
    SimpleDraweeView mUserMeAvatar;
    @Bind(R.id.desc_me)
    TextView mUserMeDesc;
    @Bind(R.id.chunk_user)
    View mChunkUser;
    @Bind(R.id.chunk_list)
    View mChunkList;
    @Bind(R.id.recyclerview)
    RecyclerView mViewUserList;
    @Bind(R.id.chunk_self)
    View mChunkSelf;


    /**
     * Passed to the presenter through getRankContext so that it can report errors against this
     * activity.
     */
    private ErrorReporter boardPresenter = new ActivityErrorReporter(this);
    /**
     * The view half of RankContract. setPresenter casts the presenter and passes it to
     * bindPresenter, which keeps nothing, so the activity's own presenter field is the only
     * reference held here.
     */
    private RankContract.View rankView = new RankContract.View() {
        @Override
        public void setPresenter(PromotionPresenter presenter) {
            bindPresenter((RankContract.Presenter) presenter);
        }

        public void bindPresenter(RankContract.Presenter presenter) {

        }

        @Override
        public ErrorReporter getRankContext() {
            return boardPresenter;
        }

        @Override
        public void showRank(int type, UserRank selfRank, List<UserRank> rankList) {
            showSelfRank(selfRank);
            if (rankList != null && rankList.size() > 0) {
                showTopUser(rankList.get(0));
                // Turning off the divider on the final entry changes the caller's list object
                // before it is handed to the adapter.
                rankList.get(rankList.size() - 1).isShowDivider = false;
                rankAdapter.setRankList(rankList);

            }
        }
    };

    @Override
    public String getScreenName() {
        return "friend_rank_list";
    }


    protected void setupViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Without a "type" extra the ranking type defaults to 1.
        int rankingType = getIntent().getIntExtra("type", 1);
        setContentView(R.layout.activity_rank_board);
        // Binding has to follow setContentView so that the @Bind fields can find their views.
        ButterKnife.bind(this);
        setupViews();
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert),
                "",
                null,
                null,
                null,
                null
        );
        // Hides the app bar divider and gives the bar a transparent background so the header image
        // shows through in the expanded state.
        appBarLine.setVisibility(View.GONE);
        appBar.setBackgroundColor(0);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        layoutManager = new VirtualLayoutManager(this);
        adapter = new DelegateAdapter(layoutManager);
        // The layout manager is set before the adapter, and the rank adapter is added to the
        // DelegateAdapter before that adapter is attached.
        mViewUserList.setLayoutManager(layoutManager);
        appBarLayout.addOnOffsetChangedListener(this);
        rankAdapter = new RankAdapter();
        adapter.addAdapter(rankAdapter);
        mViewUserList.setAdapter(adapter);

        // The presenter is given rankView and starts loading immediately, so showRank can arrive
        // at any time after onCreate.
        presenter = new StatusSectionPresenter(rankView);
        presenter.load(false, rankingType);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        if (offset < -150 && toolbarTitleShown) {
            toolbarTitleShown = false;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextToolBar));
            appBarTextBtn.setVisibility(View.VISIBLE);

            appBarTitle.setText("盒子好友排名");
        }
        if (offset >= -150 && !toolbarTitleShown) {
            toolbarTitleShown = true;
            appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert));
            appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextMedalToolBar));
            appBarTitle.setText(null);
            appBarTextBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Views are unbound before the presenter is released, so a late showRank would meet null
        // fields.
        ButterKnife.unbind(this);
        presenter.release();
        super.onDestroy();
    }

    /**
     * Starts true to match the expanded state at offset 0, the state in which the second block of
     * onOffsetChanged does nothing.
     */
    private boolean toolbarTitleShown = true;

    private void showSelfRank(UserRank userRank) {
        if (userRank != null) {
            mChunkSelf.setVisibility(View.VISIBLE);
            ImageHelper.loadImage(mUserMeAvatar, userRank.avatar);
            // The rank is zero-based, so a rank of 0 with a rating of 1500 reads "我是 No.1
            // Rating1500", with no space before the rating.
            String desc = "我是 No." + (userRank.rank + 1) + " Rating" + userRank.rating;
            mUserMeDesc.setText(desc);
        }

    }

    private void showTopUser(UserRank userRank) {
        if (userRank != null) {
            mChunkUser.setVisibility(View.VISIBLE);
            ImageHelper.loadImage(mUserAvatar, userRank.avatar);
            mUserName.setText(userRank.nickName + "占领了封面");
            // The header image is loaded only when a background is given, so an empty one keeps
            // whatever the header already shows.
            if (!TextUtils.isEmpty(userRank.background)) {
                ImageHelper.loadImage(mUserHeader, userRank.background);
            }
        }
    }
}
