/*
 * Shows a paged list of one user's game comments, taking the user id from the fragment arguments
 * or, when none was given, from the current account. Each new view resets paging and asks for the
 * first page of 20; the scroll listener and the loading view's retry both call loadComments, which
 * asks from nextOffset. Responses first pass through attachLikeStatus, and if that chain fails the
 * same page is fetched again without it; both paths end in commentsCallback. The callback merges
 * rows by id into the shared comments list, advances nextOffset, sends the total to listeners and
 * refreshes the adapter and empty view. In each row, the icon and name open the commented item,
 * and the like button updates the comment locally before it sends the like.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.view.AnimationTextView;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ActivityErrorReporter;
import unnamed.DeepLinkHandler;
import unnamed.EndlessScrollListener;
import unnamed.ErrorView;
import unnamed.EventTracker;
import unnamed.GameDataManager;
import unnamed.ImageHelper;
import unnamed.SilentErrorReporter;
import unnamed.ToastUtils;
import unnamed.UserLikeList;
import unnamed.WeakViewErrorReporter;

/**
 * 用户游戏评论列表, 可用于展示自己或他人的游戏评论, 通过uid参数区分
 */
public class UserCommentListFragment extends BaseFragment implements ErrorView.LoadingCallback, EndlessScrollListener.LoadMoreListener {
    /**
     * Stays -1 only if no argument was given and the account lookup also yields -1; loadComments
     * does nothing while it is -1.
     */
    public int userId;
    LoadingView loadingView;
    RecyclerView recyclerView;
    KzBlankView emptyView;
    /**
     * Offset sent with the next request; while it is 0 the next response replaces the list instead
     * of adding to it.
     */
    int nextOffset = 0;
    /**
     * Ids already in comments, so rows repeated across overlapping pages are added once.
     */
    private HashSet<Integer> commentIds;
    /**
     * The adapter holds this same list instance after updateEmptyState, so changes here show on
     * the next notify.
     */
    private List<CommentInfo> comments;
    private CommentAdapter adapter;
    /**
     * Set by the first response that arrives; the empty page is shown only after that, never while
     * the first request is still pending.
     */
    private boolean loaded = false;
    /**
     * Responses that arrive after the fragment is destroyed are dropped, so no view is touched
     * after teardown.
     */
    private Action1<ListResponse<CommentInfo>> commentsCallback = new Action1<ListResponse<CommentInfo>>() {
        @Override
        public void call(ListResponse<CommentInfo> res) {
            if (!isDestroyed()) {
                loaded = true;
                boolean finish = res.isFinish();
                List<CommentInfo> data = res.data;

                // nextOffset still holds the offset that was requested, so 0 means the first page
                // and earlier rows and ids are dropped.
                if (nextOffset == 0) {
                    comments.clear();
                    commentIds.clear();
                }
                // If page two repeats id 42 from page one, the row keeps its first position and
                // the copy is skipped.
                for (CommentInfo c : data) {
                    if (!commentIds.contains(c.id)) {
                        comments.add(c);
                        commentIds.add(c.id);
                    }
                }
                // With no next marker nextOffset stays put, so a later load-more asks for the same
                // offset again and the id check drops the repeats.
                if (res.meta != null && res.meta.next != null) {
                    nextOffset = res.meta.next.offset;
                }
                if (res.meta != null) {
                    // Sends event 0 with the server's total count to whatever listeners the base
                    // fragment holds.
                    notifyListeners(0, new Object[]{res.meta.total});
                }

                loadingView.hide();
                updateEmptyState();
            }
        }
    };

    /**
     * Puts uid under the "userId" key that onCreate reads back.
     */
    public static UserCommentListFragment newInstance(int uid) {
        UserCommentListFragment f = new UserCommentListFragment();
        Bundle args = new Bundle();
        args.putInt("userId", uid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; a missing argument gives the -1 default, which is replaced
        // by the current user's id.
        this.userId = getArguments().getInt("userId", -1);
        if (this.userId == -1) {
            this.userId = AccountManager.getCurrentUserId();
        }
        super.onCreate(savedInstanceState);
        adapter = new CommentAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from XML are not applied.
        View view = inflater.inflate(R.layout.recycler_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // A fresh adapter for each view, so a rebuilt view never shows the previous view's
        // adapter.
        adapter = new CommentAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setOnLoadListener(this);
        emptyView = (KzBlankView) view.findViewById(R.id.empty);
        emptyView.setImageDrawableId(R.drawable.blankpage05);
        emptyView.setText("暂无评论");
        // New list and id set per view; rows loaded for an earlier view are not carried over.
        comments = new ArrayList<CommentInfo>();
        commentIds = new HashSet<>();
        // The first request for each new view starts again from offset 0.
        nextOffset = 0;
        loaded = false;
        loadingView.showLoading();
        // Called right after loadComments with loaded still false, so the list stays visible and
        // empty behind the spinner until a response arrives.
        loadComments();
        updateEmptyState();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getPageName() {
        return "UserComments";
    }

    @Override
    public void trackPage(String action, boolean isEnter) {
        // Screen name is the action prefix plus "UserComments"; the uid is sent as a property on
        // both enter and exit.
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("uid", this.userId);
        if (isEnter) {
            EventTracker.getInstance().enterScreenWithProps(action + getPageName(), props);
        } else {
            EventTracker.getInstance().exitScreenWithProps(action + getPageName(), props);
        }
    }

    @Override
    public void onLoadMore() {
        loadComments();
    }

    @Override
    public void onRetry() {
        loadComments();
    }

    public void loadComments() {
        if (userId == -1) return;

        // Fetches 20 rows from nextOffset on the io scheduler and delivers on the main thread;
        // bindToLifecycle ends the chain with the fragment.
        Observable<ListResponse<CommentInfo>> target = ApiService.getInstance().api.getUserComments(this.userId, nextOffset, 20)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle());

        // On failure, fall back to the plain comment request
        GameDataManager.getInstance().attachLikeStatus(target)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(commentsCallback, new SilentErrorReporter() {
                    // The fallback reads nextOffset when the failure arrives and feeds the same
                    // callback, so paging and duplicate handling are the same on both paths.
                    @Override
                    public void onCode(int code) {
                        ApiService.getInstance().api.getUserComments(userId, nextOffset, 20)
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(UserCommentListFragment.this.<ListResponse<CommentInfo>>bindToLifecycle())
                                .subscribe(commentsCallback, new WeakViewErrorReporter(loadingView) {
                                    @Override
                                    public void onCode(int code) {
                                        // Only refreshes the empty state if the fragment still
                                        // exists, since the views may be gone.
                                        if (!UserCommentListFragment.this.isDestroyed()) {
                                            updateEmptyState();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Re-hands the list to the adapter (redrawing every row), then picks which view to show: zero
     * rows before any response keeps the list visible, zero rows after a response shows the empty
     * page.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            adapter.setComments(comments);
        }

        if (comments == null || (comments.isEmpty() && loaded)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the fragment's list by reference, so every call to setComments redraws all rows from
     * that list.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        Context context;
        private List<CommentInfo> comments;

        public void setComments(List<CommentInfo> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Kept from the parent so onBindViewHolder can look up colours.
            context = parent.getContext();
            View v = View.inflate(context, R.layout.user_comment, null);
            CommentViewHolder vi = new CommentViewHolder(v);
            return vi;
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            CommentInfo comment = comments.get(position);
            if(comment != null) {
                holder.commentId = comment.id;
                // Without extra the row's text, image and tags are cleared, so a recycled holder
                // does not keep the previous game and its clicks do nothing.
                if (comment.extra != null) {
                    holder.gameName.setText(comment.extra.name);
                    // Collection items always get a fixed image; other types load their icon when
                    // one exists, otherwise the image is cleared.
                    if("collection".equals(comment.type)){
                        ImageHelper.setResourceImage(holder.gameIcon, R.drawable.zhuanti_default);
                    } else {
                        if(comment.extra.icon != null) {
                            ImageHelper.loadImageDefault(holder.gameIcon, comment.extra.icon.getUrl());
                        } else {
                            holder.gameIcon.setImageURI((Uri) null);
                        }
                    }
                    // Both tags carry the comment so the shared click listener can read it from
                    // whichever view was tapped.
                    holder.gameIcon.setTag(comment);
                    ImageHelper.tintImageView(holder.gameIcon);
                    holder.gameName.setTag(comment);
                } else {
                    holder.gameName.setText("");
                    holder.gameIcon.setImageURI((Uri) null);
                    holder.gameIcon.setTag(null);
                    holder.gameName.setTag(null);
                }
                // The reply target is replyUser when present, otherwise the author of
                // replyComment.
                User replyUser = comment.replyUser;
                if (replyUser == null) {
                    if (comment.replyComment != null) {
                        replyUser = comment.replyComment.user;
                    }
                }

                // With a reply target nicknamed "A" and comment "hi" the text becomes "回复@A hi";
                // with no target it is just "hi".
                String content = (replyUser != null ? "回复@" + replyUser.nickname + " " : "") + comment.comment;
                holder.content.setText(content);
                holder.likeCountView.setText(String.valueOf(comment.likeCount));
                holder.likeButton.setTag(comment);
                // A liked comment gets the highlighted icon and is not clickable, so the like
                // handler cannot run twice for it.
                if (comment.isLiked) {
                    holder.likeButton.setImageResource(R.drawable.praise_highlight);
                    holder.likeCountView.setTextColor(context.getResources().getColor(R.color.ColorTextSwitchOn));
                    holder.likeButton.setClickable(false);
                } else {
                    holder.likeButton.setImageResource(R.drawable.btn_like);
                    holder.likeCountView.setTextColor(context.getResources().getColor(R.color.ColorTextSwitchOff));
                    holder.likeButton.setClickable(true);
                }

                // The like button is disabled on the current user's own comments.
                if(AccountManager.isCurrentUser(comment.user)){
                    holder.likeButton.setEnabled(false);
                } else {
                    holder.likeButton.setEnabled(true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return comments == null ? 0 : comments.size();
        }
    }

    /**
     * Takes its Activity from the inflated view's context; the listeners are made once per holder
     * and read the current comment from the clicked view's tag, so rebinding needs no new
     * listeners.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView gameIcon;
        KzTextView gameName;
        KzTextView content;
        ImageView likeButton;
        AnimationTextView likeCountView;
        int commentId;
        Activity activity;

        public CommentViewHolder(View v) {
            super(v);
            activity = (Activity) v.getContext();
            gameIcon = (SimpleDraweeView) v.findViewById(R.id.user_comment_game_icon);
            gameName = (KzTextView) v.findViewById(R.id.user_comment_game_name);
            content = (KzTextView) v.findViewById(R.id.user_comment_content);
            likeButton = (ImageView) v.findViewById(R.id.user_comment_like_btn);
            likeCountView = (AnimationTextView) v.findViewById(R.id.user_comment_like_count);
            final View.OnClickListener detail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Comments that canDetail open their item's deep link; the rest show a
                    // not-published toast.
                    CommentInfo comment = (CommentInfo) v.getTag();
                    if (comment == null) return;
                    if(comment.canDetail()){
                        DeepLinkHandler.open(activity, comment.extra.uri);
                    }else {
                        String tip = activity.getResources().getString(R.string.alert_error_item_not_published);
                        ToastUtils.showMessage(activity, tip);
                    }
                }
            };
            // This listener is attached to the like button of this holder.
            final View.OnClickListener like = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentInfo comment = (CommentInfo) v.getTag();
                    // The count, flag and animation change before the request is sent, and they
                    // change the shared CommentInfo so a rebind shows them; a count of 5 shows 6.
                    if (comment != null && !comment.isLiked) {
                        ImageView btn = (ImageView) v;
                        ImageHelper.tintImageView(btn);
                        AnimationDrawable drawable = (AnimationDrawable) v.getResources().getDrawable(R.anim.praise);
                        btn.setImageDrawable(drawable);
                        drawable.start();
                        likeCountView.animateText(Integer.toString(comment.likeCount + 1));
                        comment.likeCount = comment.likeCount + 1;
                        comment.isLiked = true;
                        // The request runs on io and is bound to the fragment's lifecycle; errors
                        // go to an ActivityErrorReporter for the button's activity.
                        ApiService.getInstance().api.addLikeGameComment(comment.id)
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(bindToLifecycle())
                                .subscribe(new Action1<CommentInfo>() {
                                    @Override
                                    public void call(CommentInfo commentInfo) {
                                        if (commentInfo != null) {
                                            // Only a non-null server reply records the id in the
                                            // current user's like list.
                                            UserLikeList.addLikeForCurrentUser(commentInfo.id);
                                        }
                                    }
                                }, new ActivityErrorReporter((Activity) v.getContext(), true));

                        // The like event is tracked only for game comments that carry extra, whose
                        // id is sent with the comment's id.
                        if ("game".equals(comment.type) && comment.extra != null) {
                            EventTracker.getInstance().trackCommentLike(comment.extra.id, comment.id);
                        }
                    }
                }
            };
            gameIcon.setOnClickListener(detail);
            gameName.setOnClickListener(detail);
            likeButton.setOnClickListener(like);
        }
    }
}
