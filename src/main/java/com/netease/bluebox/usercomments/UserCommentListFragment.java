/*
 * Shows a paged list of one user's comments. loadComments requests 20 items at nextCursor on an IO
 * thread and delivers them on the main thread to commentCallback. The callback merges them into
 * comments, skipping ids already in commentIds, advances the cursor from the response meta,
 * reports the total to listeners and calls refreshView. The scroll listener's load-more callback
 * and the loading view's retry both call loadComments again. refreshView hands the list to
 * CommentAdapter and switches between the list and the empty view. Each row's icon and name open
 * the commented item's deep link.
 */
package com.netease.bluebox.usercomments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.netease.bluebox.domain.model.CommentInfo;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.view.AnimationTextView;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.KzTextView;
import com.netease.bluebox.api.ListResponse;
import com.netease.ypw.android.business.view.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.ImageHelper;
import unnamed.EndlessScrollListener;
import unnamed.WeakViewErrorReporter;
import unnamed.DeepLinkHandler;
import unnamed.LoadMoreHelper;
import unnamed.EventTracker;
import unnamed.ToastUtils;

public class UserCommentListFragment extends BaseFragment
        implements EndlessScrollListener.LoadMoreListener, LoadMoreHelper.OnLoadListener {
    RecyclerView recyclerView;

    LoadingView loadingView;

    KzBlankView emptyView;

    public int userId;

    private List<CommentInfo> comments;

    /**
     * Ids already in the list, used to drop items repeated across pages.
     */
    private HashSet<Integer> commentIds;

    private CommentAdapter adapter;

    /**
     * Offset for the next request; 0 means the next response replaces the list instead of
     * appending to it.
     */
    int nextCursor = 0;

    /**
     * Stays false until the first response arrives, so the empty view is not shown while the first
     * page is still loading.
     */
    private boolean loaded = false;

    public static UserCommentListFragment newInstance(int userId) {
        UserCommentListFragment fragment = new UserCommentListFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing argument or -1 falls back to the signed-in user's id.
        userId = getArguments().getInt("userId", -1);
        if (userId == -1) {
            userId = AccountManager.getCurrentUserId();
        }
        super.onCreate(savedInstanceState);
        this.adapter = new CommentAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        this.adapter = new CommentAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        EndlessScrollListener scrollListener = new EndlessScrollListener(linearLayoutManager, this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setOnLoadListener(this);

        emptyView = (KzBlankView) view.findViewById(R.id.empty);
        emptyView.setImageDrawableId(R.drawable.blankpage05);
        emptyView.setText("暂无评论");

        // Both collections and the cursor are reset with each view, so the first load starts from
        // the first page.
        comments = new ArrayList<>();
        commentIds = new HashSet<>();
        nextCursor = 0;
        loaded = false;

        // Shows the loading indicator, requests the first page, and refreshes at once. With loaded
        // still false, the empty list stays visible and the empty view stays hidden.
        loadingView.restartLoading();
        this.loadComments();
        refreshView();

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
    public void trackPage(String source, boolean visible) {
        Map<String, Object> data = new HashMap<>();
        // Every enter and exit event carries the user id, and the screen name is the source prefix
        // followed by the page name.
        data.put("uid", this.userId);
        if (visible) {
            EventTracker.getInstance().enterScreenWithProps(source + getPageName(), data);
        } else {
            EventTracker.getInstance().exitScreenWithProps(source + getPageName(), data);
        }
    }

    @Override
    public void onLoad() {
        // Retry from the loading view and scroll load-more share one request path, each using the
        // current nextCursor.
        loadComments();
    }

    @Override
    public void onLoadMore() {
        loadComments();
    }

    private Action1<ListResponse<CommentInfo>> commentCallback = new Action1<ListResponse<CommentInfo>>() {
        @Override
        public void call(ListResponse<CommentInfo> response) {
            handleComments(response);
        }

        public void handleComments(ListResponse<CommentInfo> response) {
            // A response can arrive after the fragment is destroyed; it is then dropped without
            // touching any views.
            if (isDestroyed()) {
                return;
            }

            loaded = true;

            boolean isFinish = response.isFinish();
            List<CommentInfo> newComments = response.data;
            // A cursor of 0 marks a first page, so earlier items are discarded. Example: a first
            // response with ids 1, 2, 3 and next offset 20 fills the list and sets nextCursor to
            // 20; a later page with ids 3, 4 adds only 4.
            if (nextCursor == 0) {
                UserCommentListFragment.this.comments.clear();
                commentIds.clear();
            }

            for (CommentInfo comment : newComments) {
                if (!commentIds.contains(comment.id)) {
                    UserCommentListFragment.this.comments.add(comment);
                    commentIds.add(comment.id);
                }
            }
            // Without meta or next the cursor stays as it is, so the following load requests the
            // same offset again.
            if (response.meta != null && response.meta.next != null) {
                nextCursor = response.meta.next.offset;
            }
            if (response.meta != null) {
                // Listeners receive event 0 with the total count reported by the server.
                notifyListeners(0, response.meta.total);
            }
            loadingView.hide();

            refreshView();
        }
    };

    public void loadComments() {
        // No request is made for userId -1.
        if (userId != -1) {
            // Requests a page of 20 from nextCursor; bindToLifecycle ties the subscription to the
            // fragment's lifecycle.
            ApiService.getInstance().api.getUserComments(userId, nextCursor, 20)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.<ListResponse<CommentInfo>>bindToLifecycle())
                    .subscribe(commentCallback, new WeakViewErrorReporter(loadingView) {
                        @Override
                        public void onCode(int errCode) {
                            if (isDestroyed()) {
                                return;
                            }

                            refreshView();
                        }
                    });
        }

    }

    private void refreshView() {
        if (adapter != null) {
            adapter.setComments(comments);
        }

        // Example: before the first response, an empty list with loaded false keeps the list
        // visible; after a response with no items, the empty view is shown. A null list also shows
        // the empty view.
        if (comments != null && (!comments.isEmpty() || !loaded)) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public static class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Taken from the parent in createHolder and later used in bindComment to resolve
         * like-count colors.
         */
        Context context;

        private List<CommentInfo> comments;

        /**
         * Keeps a reference to the fragment's own list and redraws every row.
         */
        public void setComments(List<CommentInfo> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever creates CommentViewHolder.
            bindComment(((CommentViewHolder) holder), position);
        }

        public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = View.inflate(context, R.layout.user_comment, null);
            CommentViewHolder viewHolder = new CommentViewHolder(view);
            return viewHolder;
        }

        public void bindComment(CommentViewHolder viewHolder, int position) {
            CommentInfo commentInfo = comments.get(position);
            if (commentInfo != null) {
                viewHolder.commentId = commentInfo.id;
                if (commentInfo.extra != null) {
                    viewHolder.gameName.setText(commentInfo.extra.name);

                    // Collection items use a fixed local image; other items load extra.icon's URL,
                    // or clear the image when there is no icon.
                    if ("collection".equals(commentInfo.type)) {
                        ImageHelper.setResourceImage(viewHolder.gameIcon, R.drawable.zhuanti_default);
                    } else if (commentInfo.extra.icon != null) {
                        ImageHelper.loadImage(viewHolder.gameIcon, commentInfo.extra.icon.getUrl());
                    } else {
                        viewHolder.gameIcon.setImageURI((Uri) null);
                    }
                    // The comment is stored as the tag on icon and name for the click listener.
                    // Rows without extra get a null tag, which makes a click do nothing.
                    viewHolder.gameIcon.setTag(commentInfo);
                    ImageHelper.tintImageView(viewHolder.gameIcon);
                    viewHolder.gameName.setTag(commentInfo);
                } else {
                    viewHolder.gameName.setText("");
                    viewHolder.gameIcon.setImageURI((Uri) null);
                    viewHolder.gameIcon.setTag(null);
                    viewHolder.gameName.setTag(null);
                }

                User repliedUser = commentInfo.replyUser;
                // The reply target is replyUser, or else the author of replyComment. Either way,
                // its nickname is prefixed to the text as an @-mention.
                if (repliedUser == null && commentInfo.replyComment != null) {
                    repliedUser = commentInfo.replyComment.user;
                }

                String content = repliedUser != null ? "回复@" + repliedUser.nickname + " " : "";
                content += commentInfo.comment;
                viewHolder.content.setText(content);
                viewHolder.likeCount.setText(String.valueOf(commentInfo.likeCount));
                viewHolder.likeButton.setTag(commentInfo);

                // Liked comments show the highlighted icon and are not clickable; unliked ones use
                // the normal icon and are clickable.
                if (commentInfo.isLiked) {
                    viewHolder.likeButton.setImageResource(R.drawable.praise_highlight);
                    viewHolder.likeCount.setTextColor(context.getResources().getColor(R.color.ColorTextSwitchOn));
                    viewHolder.likeButton.setClickable(false);
                } else {
                    viewHolder.likeButton.setImageResource(R.drawable.btn_like);
                    viewHolder.likeCount.setTextColor(context.getResources().getColor(R.color.ColorTextSwitchOff));
                    viewHolder.likeButton.setClickable(true);
                }

                // The like button is disabled on the user's own comments, whatever their liked
                // state.
                if (AccountManager.isCurrentUser(commentInfo.user)) {
                    viewHolder.likeButton.setEnabled(false);
                } else {
                    viewHolder.likeButton.setEnabled(true);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until setComments is first called.
            return comments == null ? 0 : comments.size();
        }
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView gameIcon;

        KzTextView gameName;

        KzTextView content;

        ImageView likeButton;

        AnimationTextView likeCount;

        int commentId;

        Activity activity;

        public CommentViewHolder(View view) {
            super(view);
            // The activity is kept so the click listener can open deep links and show toasts.
            activity = (Activity) view.getContext();
            gameIcon = (SimpleDraweeView) view.findViewById(R.id.user_comment_game_icon);
            gameName = (KzTextView) view.findViewById(R.id.user_comment_game_name);
            content = (KzTextView) view.findViewById(R.id.user_comment_content);
            likeButton = (ImageView) view.findViewById(R.id.user_comment_like_btn);
            likeCount = (AnimationTextView) view.findViewById(R.id.user_comment_like_count);

            // One listener is shared by icon and name. canDetail decides whether the item's deep
            // link opens or a not-published message is shown.
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentInfo commentInfo = (CommentInfo) view.getTag();
                    if (commentInfo == null) {
                        return;
                    }
                    if (commentInfo.canDetail()) {
                        DeepLinkHandler.open(activity, commentInfo.extra.uri);
                    } else {
                        String errorMessage = activity.getResources().getString(R.string.alert_error_item_not_published);
                        ToastUtils.show(activity, errorMessage);
                    }
                }
            };

            gameIcon.setOnClickListener(l);
            gameName.setOnClickListener(l);
        }
    }
}
