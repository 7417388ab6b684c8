/*
 * Shows a paged list of recommended users. loadUsers requests one page, drops entries already
 * shown or whose contactId SessionManager does not hold, and turns the rest into RecommendItem
 * objects. It then fetches each user's overall score one after another and writes the rating into
 * the matching item. When the chain completes, UserAdapter either replaces or appends its items,
 * and an empty list shows the blank message. nextPage, seenUsers and the bottom-refresh flag carry
 * state between calls, and a refresh resets all three.
 */
package com.netease.bluebox.chat.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.view.FollowView;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.ServerInfoView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;
import com.netease.ypw.android.business.data.dto.ResponseList;
import com.netease.ypw.android.business.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.VectorDrawableUtils;
import unnamed.ImageHelper;
import unnamed.WeakViewErrorReporter;
import unnamed.CommonUtils;
import unnamed.LoadMoreHelper;
import unnamed.RecommendItem;
import unnamed.RecommendUser;
import unnamed.SessionManager;
import unnamed.ActivityErrorReporter;

/**
 * 推荐好友列表
 */
public class RecommendFriendActivity extends SecondaryBaseActivity {

    @Override
    public String getScreenName() {
        return "friendrecommendation";
    }

    /**
     * Starts the screen with no extras; everything it shows is loaded from the network.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, RecommendFriendActivity.class);
        context.startActivity(i);
    }

    protected XRecyclerView recyclerView;
    protected KzBlankView blankView;
    protected View blankLayout;
    protected LoadingView friendsLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_friends);
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        blankView = (KzBlankView) findViewById(R.id.blank);
        blankLayout = findViewById(R.id.blank_layout);
        friendsLoadingView = (LoadingView) findViewById(R.id.loading);
        setupViews();
        // setupViews has already called loadUsers by this point, so the first request is sent
        // before this session refresh is asked for.
        SessionManager.getInstance().refresh();
    }

    private UserAdapter userAdapter;
    /**
     * This is the page cursor sent with each request: 0 means the first page, and after each
     * response it takes the server's paging.next value.
     */
    private int nextPage;
    /**
     * Keys are roleId and serverId joined by a bar, so role "r1" on server "s2" gives "r1|s2", and
     * values are the RecommendUser objects. Only the keys are read, to keep the same role from
     * appearing twice across pages.
     */
    private HashMap<String, Object> seenUsers;

    private void setupViews() {
        seenUsers = new HashMap<>();
        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "推荐好友", null, null, null, null);

        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Making the blank overlay focusable and clickable lets it consume touches, so they do not
        // reach the list underneath.
        blankLayout.setFocusable(true);
        blankLayout.setClickable(true);

        friendsLoadingView.setBgColor(R.color.ColorBgCard);
        friendsLoadingView.setFullScreen(true);
        // A reload from the loading view does not reset paging, so a failed page is retried from
        // the same nextPage.
        friendsLoadingView.setOnLoadListener(new LoadMoreHelper.OnLoadListener() {
            @Override
            public void onLoad() {
                friendsLoadingView.startLoadingWithText("数据加载中...");
                loadUsers(false);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Reaching the bottom loads the next page and appends it; this stops once a response
        // reports isFinish.
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                loadUsers(false);
            }
        });
        nextPage = 0;
        userAdapter = new UserAdapter();
        recyclerView.setAdapter(userAdapter);
        // The first load passes refresh, so nextPage, seenUsers and bottom refresh all start
        // fresh.
        loadUsers(true);
    }

    /**
     * With refresh true, paging is reset and the list is replaced; with false, loading continues
     * from nextPage and the results are appended. Every call first shows the loading view and
     * hides the blank layout.
     */
    private void loadUsers(final boolean refresh) {
        friendsLoadingView.startLoadingWithText("数据加载中...");
        blankLayout.setVisibility(View.GONE);
        if (refresh) {
            nextPage = 0;
            recyclerView.setBottomRefreshable(true);
            seenUsers.clear();
        }

        // Collects the items of this one request: the mapping step adds to it, applyScore fills in
        // ratings, and onCompleted hands it to the adapter.
        final List<RecommendItem> recommendItems = new ArrayList<>();
        ApiService.getInstance().api.getRecommendUser(SessionManager.getInstance().getSessionId(), AccountManager.getCurrentUserId(),
                10, nextPage)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .flatMap(new Func1<ResponseList<RecommendUser>, Observable<RecommendUser>>() {
                    // This runs on the main thread because observeOn comes earlier in the chain,
                    // which is why it can touch recyclerView, nextPage and seenUsers directly.
                    @Override
                    public Observable<RecommendUser> call(ResponseList<RecommendUser> recommendUserResponseList) {
                        // isFinish only ever turns bottom refresh off; a refresh is what turns it
                        // back on.
                        if (recommendUserResponseList.isFinish()) recyclerView.setBottomRefreshable(false);
                        if (recommendUserResponseList.meta != null && recommendUserResponseList.meta.paging != null) {
                            // When meta or paging is absent, nextPage keeps its previous value.
                            nextPage = recommendUserResponseList.meta.paging.next;
                        }
                        Observable observable;
                        if (recommendUserResponseList.data != null) {
                            // 以 roleId|serverId 去重，并只保留通讯录中的用户
                            List<RecommendUser> tempUnseenData = new ArrayList<>();
                            for (int i = 0; i < recommendUserResponseList.data.size(); i++) {
                                // A user passes only if its key is new and hasContact is true. A
                                // user rejected for not being a contact is not added to seenUsers,
                                // so it can still pass on a later page.
                                if (!seenUsers.containsKey(recommendUserResponseList.data.get(i).roleId + "|" + recommendUserResponseList.data.get(i).serverId)
                                        && SessionManager.getInstance().hasContact(recommendUserResponseList.data.get(i).contactId)) {
                                    seenUsers.put(recommendUserResponseList.data.get(i).roleId + "|" + recommendUserResponseList.data.get(i).serverId,
                                            recommendUserResponseList.data.get(i));
                                    tempUnseenData.add(recommendUserResponseList.data.get(i));
                                }
                            }
                            // A page with nothing left becomes Observable.empty(), so the chain
                            // goes straight to onCompleted and the adapter receives an empty list.
                            if (CommonUtils.isListEmpty(tempUnseenData)) observable = Observable.empty();
                            else observable = Observable.from(tempUnseenData);
                        } else {
                            observable = Observable.empty();
                        }
                        return observable;
                    }
                })
                .flatMap(new Func1<RecommendUser, Observable<RecommendUser>>() {
                    @Override
                    public Observable<RecommendUser> call(RecommendUser user) {
                        // The item starts with the uid and copies the role, contact and server
                        // fields, while rating is filled in later by applyScore. Adding the item
                        // here, before its score request, keeps users whose score fails in the
                        // list.
                        RecommendItem recommendItem = new RecommendItem(user.uid);
                        recommendItem.roleId = user.roleId;
                        recommendItem.roleName = user.roleName;
                        recommendItem.contactId = user.contactId;
                        recommendItem.serverId = user.serverId;
                        recommendItems.add(recommendItem);
                        // The user is passed on unchanged so the next step can request its score.
                        return Observable.just(user);
                    }
                })
                .concatMap(new Func1<RecommendUser, Observable<OverallGameScore>>() {
                    @Override
                    public Observable<OverallGameScore> call(RecommendUser user) {
                        // concatMap subscribes to one score request at a time and keeps the users
                        // in their original order.
                        return ApiService.getInstance().api.getOverallScore(user.roleId, user.serverId)
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(bindToLifecycle())
                                .onErrorReturn(new Func1<Throwable, OverallGameScore>() {
                                    @Override
                                    public OverallGameScore call(Throwable throwable) {
                                        // A failed score request yields null instead of an error,
                                        // so one bad score does not end the page; applyScore skips
                                        // null.
                                        return null;
                                    }
                                });
                    }
                })
                .subscribe(new Subscriber<OverallGameScore>() {
                    @Override
                    public void onNext(OverallGameScore score) {
                        // Scores arrive before onCompleted, so the ratings are already in the
                        // items when the adapter receives them.
                        applyScore(score);
                    }

                    @Override
                    public void onCompleted() {
                        recyclerView.finishLoading();
                        friendsLoadingView.hide();
                        // Items reach the adapter only here, all at once; until the chain
                        // completes, the list shows nothing new.
                        userAdapter.setItems(recommendItems, refresh);
                        // The check uses the adapter's total count, so an empty later page does
                        // not show the blank message while earlier items remain.
                        if (userAdapter.getItemCount() == 0) showBlankMessage("系统正在努力为你寻找\n好友中...晚点再来看看呦～");
                        if (!isUnsubscribed()) unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        recyclerView.finishLoading();
                        // If nextPage is still 0, the error is shown inside the full-screen
                        // loading view; otherwise the loading view is hidden and the error is
                        // reported through the activity. In both cases the items collected so far
                        // are not added.
                        if (nextPage == 0) new WeakViewErrorReporter(friendsLoadingView).handleError(e);
                        else {
                            friendsLoadingView.hide();
                            new ActivityErrorReporter(RecommendFriendActivity.this).handleError(e);
                        }
                    }

                    private void applyScore(OverallGameScore score) {
                        if (score != null) {
                            // Items are matched on both roleId and serverId (score.sid), and every
                            // matching item is updated.
                            for (int i = 0; i < recommendItems.size(); i++) {
                                if(recommendItems.get(i).roleId.equals(score.roleId)
                                        && recommendItems.get(i).serverId.equals(score.sid)) {
                                    recommendItems.get(i).rating = score.rating;
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showBlankMessage(String text) {
        blankView.setText(text);
        blankLayout.setVisibility(View.VISIBLE);
    }

    class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private ArrayList<RecommendItem> items;

        private UserAdapter() {
            super();
            items = new ArrayList<>();
        }

        private void setItems(List<RecommendItem> newItems, boolean refresh) {
            // A refresh replaces the list and redraws everything; otherwise the new items are
            // appended and only that range is announced. For example, 10 existing items plus 3 new
            // ones notifies positions 10 to 12.
            if (refresh) {
                items.clear();
                items.addAll(newItems);
                notifyDataSetChanged();
            } else {
                int oldCount = items.size();
                items.addAll(newItems);
                notifyItemRangeInserted(oldCount, newItems.size());
            }
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recommend_friends_user_item,
                            parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            final RecommendItem item = items.get(position);
            // Items without a user show the role name and a follow button bound by role id. Items
            // with a user show the avatar, the nickname, a tag for user types 2 to 6 and a gender
            // icon for genders 0 to 2, hiding each view for any other value.
            if (item.user == null) {
                holder.nameText.setText(item.roleName);
                holder.followButton.bindState(0, 0, item.roleId);
            } else {
                ImageHelper.loadImage(holder.avatar, item.user.avatar);
                holder.nameText.setText(item.user.nickname);
                holder.followButton.bindUser(item.user);

                switch (item.user.userType) {
                    case 2:
                        holder.avatarTag.setVisibility(View.VISIBLE);
                        holder.avatarTag.setImageResource(R.drawable.title_dalao_60);
                        break;
                    case 3:
                        holder.avatarTag.setVisibility(View.VISIBLE);
                        holder.avatarTag.setImageResource(R.drawable.title_v_60);
                        break;
                    case 4:
                        holder.avatarTag.setVisibility(View.VISIBLE);
                        holder.avatarTag.setImageResource(R.drawable.title_pinglingjia_60);
                        break;
                    case 5:
                        holder.avatarTag.setVisibility(View.VISIBLE);
                        holder.avatarTag.setImageResource(R.drawable.title_mengmei_60);
                        break;
                    case 6:
                        holder.avatarTag.setVisibility(View.VISIBLE);
                        holder.avatarTag.setImageResource(R.drawable.title_vanwardtester_60);
                        break;
                    default:
                        holder.avatarTag.setVisibility(View.GONE);
                }

                switch (item.user.gender) {
                    case 0:
                        holder.gender.setVisibility(View.VISIBLE);
                        holder.gender.setImageResource(R.drawable.icon_48_sex);
                        break;
                    case 1:
                        holder.gender.setVisibility(View.VISIBLE);
                        holder.gender.setImageResource(R.drawable.icon_48_man);
                        break;
                    case 2:
                        holder.gender.setVisibility(View.VISIBLE);
                        holder.gender.setImageResource(R.drawable.icon_48_woman);
                        break;
                    default:
                        holder.gender.setVisibility(View.GONE);
                }
            }

            // The game info, contact name, server and rating rows are filled the same way for both
            // kinds of item.
            holder.gameInfoLayout.setVisibility(View.VISIBLE);
            holder.roleText.setText(item.roleName);
            holder.fromWhereName.setText(SessionManager.getInstance().getContactName(item.contactId));
            holder.serverInfoView.setServerId(item.serverId);
            holder.fromWhere.setText("手机联系人：");
            holder.ratingText.setText("Rating " + item.getRatingText());

            // A click opens the score page; an item without a user passes null for the avatar and
            // -1 in place of the uid.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.user == null) {
                        UserScoreActivity.start(RecommendFriendActivity.this, item.roleId,
                                item.serverId, item.roleName, null, -1);
                    } else {
                        UserScoreActivity.start(RecommendFriendActivity.this, item.roleId,
                                item.serverId, item.roleName, item.user.avatar, item.uid);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private ImageView avatarTag;
        private ImageView gender;
        private TextView nameText;
        private View gameInfoLayout;
        private TextView roleText;
        private TextView ratingText;
        private ServerInfoView serverInfoView;
        private FollowView followButton;
        private TextView fromWhereName;
        private TextView fromWhere;

        private UserViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            avatarTag = (ImageView) itemView.findViewById(R.id.avatar_tag);
            gender = (ImageView) itemView.findViewById(R.id.gender);
            nameText = (TextView) itemView.findViewById(R.id.textView1);
            gameInfoLayout = itemView.findViewById(R.id.game_info_layout);
            roleText = (TextView) itemView.findViewById(R.id.textView2);
            ratingText = (TextView) itemView.findViewById(R.id.textView3);
            serverInfoView = (ServerInfoView) itemView.findViewById(R.id.server_info_view);
            followButton = (FollowView) itemView.findViewById(R.id.follow_btn);
            // The server info text and icon share one color, read from the view's own resources.
            serverInfoView.setTextColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
            serverInfoView.setIconColor(serverInfoView.getContext().getResources().getColor(R.color.ColorTextSub));
            ImageHelper.tintImageView(avatar);
            fromWhereName = (TextView) itemView.findViewById(R.id.tv_from_where_name);
            fromWhere = (TextView) itemView.findViewById(R.id.tv_from_where);
        }
    }
}
