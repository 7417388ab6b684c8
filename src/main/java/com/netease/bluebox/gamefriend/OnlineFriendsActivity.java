/*
 * Shows the online game friends of one role in a pull-to-refresh list. onCreate takes the role id
 * and sid from intent extras, or from the logged-in account when an extra is absent, then builds
 * the list and starts the first load. Each pull calls loadOnlineFriends again. The response
 * arrives on the main thread and replaces the adapter's list and the stored count. On back press
 * the count is returned to the caller, but only after a successful load. Tapping a row opens that
 * friend's score screen.
 */
package com.netease.bluebox.gamefriend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.scorelist.UserScoreActivity;
import com.netease.bluebox.view.XSwipeRefreshLayout;
import com.netease.ypw.android.business.activity.SecondaryBaseActivity;
import com.netease.ypw.android.business.data.dto.ResponseList;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountLoginManager;
import unnamed.VectorDrawableUtils;
import unnamed.ImageHelper;
import unnamed.ActivityErrorReporter;

public class OnlineFriendsActivity extends SecondaryBaseActivity {
    /**
     * Role whose friends are listed; it and sid must both be non-empty before any request is made.
     */
    private String roleId;
    private String sid;
    private XSwipeRefreshLayout swipeRefreshLayout;
    private FriendAdapter friendAdapter;
    /**
     * Number of friends from the last successful response; -1 means none has arrived yet.
     */
    private int friendCount;

    @Override
    public String getScreenName() {
        return "ScoreActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hasExtra is checked rather than the value, so an extra that is present is used even if
        // it holds null, and the account value is used only when the key is missing.
        if (getIntent().hasExtra("role_id")) {
            roleId = getIntent().getStringExtra("role_id");
        } else {
            roleId = AccountLoginManager.getInstance().getRoleId();
        }

        if (getIntent().hasExtra("sid")) {
            sid = getIntent().getStringExtra("sid");
        } else {
            sid = AccountLoginManager.getInstance().getSid();
        }

        // Starts at -1 so that backing out before any response sets no result.
        friendCount = -1;

        setContentView(R.layout.activity_online_friends);

        initAppBar(R.id.appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary), "在线好友", null, null,
                null, null);

        appBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The view with this id is an XSwipeRefreshLayout that takes the layout manager and
        // adapter itself.
        swipeRefreshLayout = (XSwipeRefreshLayout) findViewById(R.id.recyclerview);

        swipeRefreshLayout.setLayoutManager(new LinearLayoutManager(this));
        // Only the top pull-to-refresh is used. Bottom loading is turned off here and again after
        // every response or error.
        swipeRefreshLayout.setBottomRefreshable(false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOnlineFriends();
            }
        });

        friendAdapter = new FriendAdapter();
        swipeRefreshLayout.setAdapter(friendAdapter);
        // Shows the spinner for the first load. Both the success callback and the error callback
        // stop it with finishRefresh.
        swipeRefreshLayout.setRefreshing(true);

        loadOnlineFriends();
    }

    @Override
    public void onBackPressed() {
        // The caller gets "count" with RESULT_OK only when a response has set friendCount. For
        // example, a reply with 3 friends returns count 3, and an empty list returns 0.
        if (friendCount >= 0) {
            Intent data = new Intent();
            data.putExtra("count", friendCount);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    private void loadOnlineFriends() {
        // Nothing is requested when either id is empty.
        if (!TextUtils.isEmpty(roleId) && !TextUtils.isEmpty(sid)) {
            // The request runs on the io scheduler and results are observed on the main thread,
            // because the handler touches views and the adapter.
            ApiService.getInstance().api.getGameOnlineFriends(roleId, sid)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ResponseList<GameFriendInfo>>() {
                        @Override
                        public void call(ResponseList<GameFriendInfo> responseList) {
                            handleFriends(responseList);
                        }

                        void handleFriends(ResponseList<GameFriendInfo> friendInfoResponseList) {
                            swipeRefreshLayout.finishRefresh();
                            swipeRefreshLayout.setBottomRefreshable(false);
                            // A null response or null data leaves the list and the count as they
                            // were. An empty list sets the count to 0 and clears the rows.
                            if (friendInfoResponseList != null && friendInfoResponseList.data != null) {
                                friendCount = friendInfoResponseList.data.size();
                                friendAdapter.setFriends(friendInfoResponseList.data);
                            }
                        }
                    }, new ActivityErrorReporter(this) {
                        @Override
                        public void onCode(int code) {
                            swipeRefreshLayout.finishRefresh();
                            swipeRefreshLayout.setBottomRefreshable(false);
                        }
                    });
        }
    }

    /**
     * Adapter over a list that setFriends replaces whole; it keeps the reference it is given.
     */
    static class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<GameFriendInfo> friends;

        private FriendAdapter() {
        }

        private void setFriends(List<GameFriendInfo> friends) {
            this.friends = friends;
            // The whole list may change, so every row is redrawn.
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_friend_item, parent, false);
            return new FriendViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // friends is not null here, because getItemCount returns 0 until setFriends has been
            // called.
            final GameFriendInfo friend = friends.get(position);
            if (holder instanceof FriendViewHolder) {
                final FriendViewHolder friendHolder = (FriendViewHolder) holder;
                // The listener is set again on every bind, so a recycled row opens the friend it
                // now shows, not the one it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserScoreActivity.start(v.getContext(), friend.roleId, friend.sid, null, null, -1);
                    }
                });

                friendHolder.bind(friend);
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so an id follows the row slot rather than the friend.
            return (long) position;
        }

        @Override
        public int getItemCount() {
            return friends == null ? 0 : friends.size();
        }
    }

    static class FriendViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatarView;
        private TextView nameView;
        private TextView ratingView;

        private FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.name);
            ratingView = (TextView) itemView.findViewById(R.id.rating);

            // The tint is applied once, when the holder is created, not on every bind.
            ImageHelper.tintImageView(avatarView);
        }

        private void bind(GameFriendInfo friend) {
            //TODO how to get avatar ?
            ImageHelper.loadImage(avatarView, null);
            nameView.setText(friend.roleName);
            // Shows the rounded string, e.g. a rating of 4.5 shows "5".
            ratingView.setText(friend.getRating());
        }
    }
}
