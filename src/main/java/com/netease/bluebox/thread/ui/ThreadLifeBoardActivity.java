/*
 * Shows a ranked board of users for one thread type, with a header for the top user and a row
 * showing where the signed-in user stands. start passes the type in the "t" extra, and onCreate
 * reads it back. onCreate then binds the views, styles the transparent app bar and builds the
 * list, and only after that creates and starts a LifeBoardPresenter. The presenter reports back
 * through viewCallback: showTopUser fills the header, and showUsers replaces users, redraws the
 * list and calls refreshMyRank. onOffsetChanged swaps the toolbar style as the header scrolls, and
 * onDestroy unbinds the views and stops the presenter.
 */
package com.netease.bluebox.thread.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.activity.SecondaryBaseActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.LevelView;

import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.AccountManager;
import unnamed.BasePresenter;
import unnamed.CommonUtils;
import unnamed.ImageHelper;
import unnamed.LifeBoardPresenter;
import unnamed.MessageCallback;
import unnamed.LifeBoardContract;
import unnamed.VectorDrawableUtils;

public class ThreadLifeBoardActivity extends SecondaryBaseActivity implements AppBarLayout.OnOffsetChangedListener {

    @Override
    public String getPageName() {
        return "OtherUser";
    }

    /**
     * Puts the type under key "t", the same key readThreadType reads.
     */
    public static void start(Context context, int threadType) {
        Intent intent = new Intent(context, ThreadLifeBoardActivity.class);
        intent.putExtra("t", threadType);
        context.startActivity(intent);
    }

    @Bind(R.id.user_header)
    SimpleDraweeView mUserHeader;

    @Bind(R.id.chunk_user)
    View mChunkUser;

    @Bind(R.id.user_avatar)
    SimpleDraweeView mUserAvatar;

    @Bind(R.id.user_name)
    TextView mUserName;

    @Bind(R.id.chunk_list)
    View mChunkList;

    @Bind(R.id.recyclerview)
    RecyclerView mViewUserList;

    @Bind(R.id.chunk_self)
    View mChunkSelf;

    @Bind(R.id.desc_me)
    TextView mUserMeDesc;

    @Bind(R.id.user_me)
    SimpleDraweeView mUserMeAvatar;

    private LifeBoardAdapter adapter;

    private AppBarLayout appBarLayout;

    /**
     * -1 is the default when the intent has no "t" extra; the presenter receives this value
     * unchanged.
     */
    private int threadType = -1;
    protected void readThreadType() {
        threadType = getIntent().getIntExtra("t", -1);
    }

    private LifeBoardPresenter presenter;

    /**
     * Created along with the activity and handed to the presenter through getMessageCallback.
     */
    private MessageCallback activityHelper = new ActivityErrorReporter(this);

    /**
     * This is the presenter's only route back into the activity. Its methods write to bound views,
     * so they depend on ButterKnife.bind having run before presenter.start().
     */
    private LifeBoardContract.ContractView viewCallback = new LifeBoardContract.ContractView() {
        @Override
        public void setPresenter(LifeBoardContract.Presenter presenter) {
            attachPresenter((LifeBoardContract.Presenter) presenter);
        }

        public void attachPresenter(LifeBoardContract.Presenter presenter) {

        }

        @Override
        public MessageCallback getMessageCallback() {
            return activityHelper;
        }

        @Override
        public void showTopUser(User user) {
            // mChunkUser is made visible only here. An empty user.backgroud skips the load, so
            // mUserHeader keeps whatever image it already had.
            mChunkUser.setVisibility(View.VISIBLE);
            ImageHelper.loadImage(mUserAvatar, user.avatar);
            mUserName.setText(user.nickname + "占领了封面");

            if(!TextUtils.isEmpty(user.backgroud)) {
                ImageHelper.loadImageDefault(mUserHeader, user.backgroud);
            }
        }

        @Override
        public void showUsers(List<User> users) {
            // Stores the list itself rather than a copy, since the adapter reads this field
            // directly. refreshMyRank runs after the assignment because it scans the same list.
            ThreadLifeBoardActivity.this.users = users;
            adapter.notifyDataSetChanged();
            refreshMyRank();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class runs its
        // onCreate.
        traceEnabled = false;
        super.onCreate(null);

        setContentView(R.layout.activity_thread_life_board);

        ButterKnife.bind(this);
        // Must run before the presenter is constructed below, which takes threadType.
        readThreadType();

        // Starts in the expanded style with the inverted back icon and an empty title;
        // onOffsetChanged switches between this style and the collapsed one.
        initAppBar(R.id.appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert),
                "",
                null,
                null,
                null,
                null);
        appBarLine.setVisibility(View.GONE);
        // A color of 0 is fully transparent ARGB, so the header image shows through the bar.
        appBar.setBackgroundColor(0);
        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);

        ImageHelper.tintImageView(mUserHeader);
        ImageHelper.tintImageView(mUserAvatar);
        ImageHelper.tintImageView(mUserMeAvatar);

        // From here on, every scroll of the collapsing header calls onOffsetChanged.
        appBarLayout.addOnOffsetChangedListener(this);

        mViewUserList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LifeBoardAdapter();
        mViewUserList.setAdapter(adapter);

        // Built last, so callbacks triggered by start() find the views and the adapter already set
        // up.
        presenter = new LifeBoardPresenter(viewCallback, threadType);
        presenter.start();
    }

    /**
     * Records which toolbar style is applied, so styling changes only when the offset crosses the
     * threshold. It starts true to match the expanded style set in onCreate.
     */
    private boolean titleVisible = true;

    // Switches the toolbar style once the header has scrolled past 150px.
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The offset is 0 when the bar is fully expanded and grows more negative as it collapses.
        // For example, i = -200 gives the collapsed style with the "贡献榜" title. An offset of
        // exactly -150 counts as expanded.
        if (i < -150) {
            if (titleVisible) {
                titleVisible = false;
                appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary));
                appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextToolBar));
                appBarTextBtn.setVisibility(View.VISIBLE);
                appBarTitle.setText("贡献榜");
            }
        }
        if (i >= -150) {
            if (!titleVisible) {
                titleVisible = true;

                appBarIcon.setImageDrawable(VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconInvert));
                appBarTitle.setTextColor(getResources().getColor(R.color.ColorTextMedalToolBar));
                appBarTitle.setText(null);
                appBarTextBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the bound views and stops the presenter before the base class tears down.
        ButterKnife.unbind(this);
        presenter.stop();
        super.onDestroy();
    }

    /**
     * Board in rank order, set only by showUsers and read by the adapter and refreshMyRank. It
     * stays null until the first result arrives.
     */
    private List<User> users;

    /**
     * Returns early, leaving mChunkSelf untouched, when the list is null or empty or no one is
     * logged in. The scan leaves i at the current user's index, or at users.size() when they
     * aren't found. With five users and the current user at index 2, it shows "No.3". If they are
     * absent, i is 5, which equals the size, so the account's own avatar is shown with the
     * not-ranked text.
     */
    private void refreshMyRank() {
        if (CommonUtils.isListEmpty(users)) return;
        if (!AccountManager.isLoggedIn()) return;
        mChunkSelf.setVisibility(View.VISIBLE);

        int i = 0;
        for (User u : users) {
            if (AccountManager.isCurrentUser(u)) {
                break;
            }
            i++;
        }

        if (i == users.size()) {
            ImageHelper.loadImage(mUserMeAvatar, AccountManager.getCurrentUser().avatar);
            mUserMeDesc.setText("我当前还没有上榜，继续努力");
        } else {
            ImageHelper.loadImage(mUserMeAvatar, users.get(i).avatar);
            mUserMeDesc.setText("我是贡献 No." + (i + 1));
        }
    }

    /**
     * Has a single view type and reads the outer users field on every call.
     */
    class LifeBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows, so the list is empty until showUsers supplies data.
            return users == null ? 0 : users.size();
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            // Inflated with the application context and no parent; ItemHolder then resolves the
            // child views once.
            View view = View.inflate(AppContext.getInstance(), R.layout.item_thread_life_list, null);
            return new ItemHolder(view);
        }

        public void bindItemHolder(ItemHolder holder, int position) {
            final User u = users.get(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Positions 0 to 2 show medal icons; any later position shows its number, so position
            // 3 reads "4". Both views' visibility is set in every branch because holders are
            // reused between rows.
            if (position == 0) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.INVISIBLE);
                holder.rankIcon.setImageResource(R.drawable.icon_league_1);
            } else if (position == 1) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.INVISIBLE);
                holder.rankIcon.setImageResource(R.drawable.icon_league_2);
            } else if (position == 2) {
                holder.rankIcon.setVisibility(View.VISIBLE);
                holder.rankText.setVisibility(View.INVISIBLE);
                holder.rankIcon.setImageResource(R.drawable.icon_league_3);
            } else {
                holder.rankIcon.setVisibility(View.INVISIBLE);
                holder.rankText.setVisibility(View.VISIBLE);
                holder.rankText.setText(String.valueOf(position + 1));
            }

            ImageHelper.loadImageDefault(holder.avatar, u.avatar);
            holder.nameText.setText(u.nickname);
            holder.levelView.setLevel(u.level, u.userType, false);
            // The tag carries the row's user, so the click handler reads whichever user the holder
            // is currently bound to.
            holder.stateText.setTag(u);

            hideFollowButton(holder.stateText, u);
            holder.stateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User u = (User) v.getTag();
                    if (u != null) {
                        // Flips isFollow locally as soon as the request is sent, without waiting
                        // for the response.
                        if (!u.isFollow) {
                            followUser(u.id, ThreadLifeBoardActivity.this);
                            u.isFollow = true;
                        } else {
                            unfollowUser(u.id);
                            u.isFollow = false;
                        }
                        hideFollowButton((TextView) v, u);
                    }
                }
            });
        }
    }

    /**
     * Looks up the row's child views once per holder and tints the image views.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {

        ImageView rankIcon;
        TextView rankText;
        SimpleDraweeView avatar;
        TextView nameText;
        LevelView levelView;
        TextView stateText;

        public ItemHolder(View view) {
            super(view);

            rankIcon = (ImageView) view.findViewById(R.id.item_like_list_rank_img);
            ImageHelper.tintImageView(rankIcon);
            rankText = (TextView) view.findViewById(R.id.item_like_list_rank_text);
            avatar = (SimpleDraweeView) view.findViewById(R.id.item_like_list_portrait);
            ImageHelper.tintImageView(avatar);
            nameText = (TextView) view.findViewById(R.id.item_like_list_name);

            levelView = (LevelView) view.findViewById(R.id.item_like_list_level);
            stateText = (TextView) view.findViewById(R.id.state);

        }
    }

    /**
     * Ignores u and always sets the view to INVISIBLE.
     */
    void hideFollowButton(TextView buttonView, User u) {
        buttonView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the uid on an IO thread. Success does nothing, and errors go to an
     * ActivityErrorReporter for the given activity.
     */
    void followUser(int uid, Activity activity) {

        Request request = new Request();
        request.addProperties("uid", uid);

        ApiService.getInstance().api.addFollow(request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                    }
                }, new ActivityErrorReporter(activity, true));
    }

    /**
     * Same request shape as followUser, but both the success and the error callbacks are empty, so
     * the outcome is dropped.
     */
    void unfollowUser(int uid) {

        Request request = new Request();
        request.addProperties("uid", uid);

        ApiService.getInstance().api.removeFollow(request)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .subscribe(new Action1<Response>() {

                    @Override
                    public void call(Response objectResponse) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }
}
