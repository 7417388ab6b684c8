/*
 * Shows one user's forum posts through a presenter that calls back into this fragment. onCreate
 * builds the presenter, which must reach setPresenter in its constructor because start() is called
 * through the field straight after. The presenter calls showPosts, showError and showFinished,
 * which may come before or after the view exists, so each checks its views for null, and the
 * loaded flag and a stored error are applied again in onCreateView. Reaching the list bottom asks
 * the presenter to refresh, and showFinished turns that off. Rows bind ThreadItems, and tapping
 * one opens ThreadDetailActivity with the zone name.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.R;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.XRecyclerView;

import java.util.Date;
import java.util.List;

import unnamed.ActivityErrorReporter;
import unnamed.BasePresenter;
import unnamed.CommonUtils;
import unnamed.ImageHelper;
import unnamed.PostsContract;
import unnamed.PostsModel;
import unnamed.PostsPresenter;
import unnamed.ThreadItem;
import unnamed.WeakViewErrorReporter;

public class UserPostsFragment extends BaseFragment implements PostsContract.ContractView {
    private PostsContract.Presenter presenter;
    private boolean loaded = false;
    private XRecyclerView recyclerView;
    private PostsAdapter adapter;
    private KzBlankView emptyView;
    private LoadingView loadingView;
    /**
     * Kept only when an error arrives with neither a showing loading view nor an activity;
     * onCreateView replays it.
     */
    private Throwable error;
    private String zoneName;

    @Override
    public void setPresenter(PostsContract.Presenter presenter) {
        attachPresenter((PostsContract.Presenter) presenter);
    }

    @Override
    public String getPageName() {
        return null;
    }

    public static UserPostsFragment newInstance(int userId, String zoneName) {
        UserPostsFragment fragment = new UserPostsFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        args.putString("zoneName", zoneName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument passes -1 to the presenter unchanged.
        int userId = getArguments().getInt("userId", -1);
        zoneName = getArguments().getString("zoneName");
        adapter = new PostsAdapter(zoneName);
        // The presenter registers itself on this view through setPresenter
        new PostsPresenter(this, new PostsModel(), userId);
        // Relies on the presenter field having been set by the constructor above; otherwise this
        // call would fail on null.
        presenter.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated against the parent for its layout params but not attached, as onCreateView
        // requires.
        View view = inflater.inflate(R.layout.xrecycler_fragment, parent, false);
        recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                // Each bottom-reached event asks the presenter for more through refresh.
                presenter.refresh();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        emptyView = (KzBlankView) view.findViewById(R.id.empty);
        emptyView.setImageDrawableId(R.drawable.blankpage07);
        emptyView.setText("暂无帖子");
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        // loaded persists across view rebuilds, so the spinner shows only until the first posts
        // arrive.
        if (!loaded) {
            loadingView.showLoading();
        }
        if (error != null) {
            showError(error);
        }

        updateVisibility();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showPosts(List<ThreadItem> posts) {
        if (recyclerView != null) {
            recyclerView.finishLoading();
        }
        loaded = true;
        if (loadingView != null) {
            loadingView.hide();
        }
        adapter.setPosts(posts);
        updateVisibility();
        notifyListeners(0, new Object[]{presenter.getTotal()});
    }

    @Override
    public void showError(Throwable e) {
        // Reports through the loading view when it is showing, else through the activity; with
        // neither, the error is stored for the next view.
        if (loadingView != null && loadingView.isShowing()) {
            new WeakViewErrorReporter(loadingView).handleError(e);
        } else if (getActivity() != null) {
            new ActivityErrorReporter(getActivity()).handleError(e);
        } else {
            error = e;
        }
        updateVisibility();
    }

    @Override
    public void showFinished() {
        if (recyclerView != null) {
            recyclerView.setBottomRefreshable(false);
        }
    }

    public void attachPresenter(PostsContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Before loading both views are INVISIBLE and keep their space; after loading the list is
     * shown and the empty page appears too when there are zero posts.
     */
    private void updateVisibility() {
        if (recyclerView != null && emptyView != null) {
            if (loaded) {
                recyclerView.setVisibility(View.VISIBLE);
                if (adapter.getItemCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Static, so it holds no fragment reference; the zone name is passed into each holder for the
     * detail screen.
     */
    public static class PostsAdapter extends RecyclerView.Adapter<UserPostsFragment.PostViewHolder> {
        List<ThreadItem> posts;
        String zoneName;

        public PostsAdapter(String zoneName) {
            this.zoneName = zoneName;
        }

        /**
         * Keeps the given list by reference and redraws every row.
         */
        public void setPosts(List<ThreadItem> posts) {
            this.posts = posts;
            notifyDataSetChanged();
        }

        @Override
        public UserPostsFragment.PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_post, parent, false);
            return new UserPostsFragment.PostViewHolder(v, zoneName);
        }

        @Override
        public void onBindViewHolder(UserPostsFragment.PostViewHolder holder, int position) {
            holder.bind(posts.get(position));
        }

        @Override
        public int getItemCount() {
            return posts == null ? 0 : posts.size();
        }
    }

    /**
     * Holds one post row's views; its click handler reads the post from the row's tag set in bind.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        SimpleDraweeView imageView;
        TextView contentView;
        TextView lifeView;
        TextView livingView;
        TextView digCountView;
        TextView commentCountView;
        View commentCountGroup;
        View itemView;
        String zoneName;
        View lifeGroup;

        public PostViewHolder(View view, String zoneName) {
            super(view);
            this.zoneName = zoneName;

            itemView  = view;
            titleView = (TextView) view.findViewById(R.id.title);
            imageView = (SimpleDraweeView) view.findViewById(R.id.image);
            ImageHelper.tintImageView(imageView);
            contentView = (TextView) view.findViewById(R.id.content);
            lifeGroup = view.findViewById(R.id.life_group);
            lifeView = (TextView) view.findViewById(R.id.life);
            digCountView = (TextView) view.findViewById(R.id.dig_count);
            commentCountGroup = view.findViewById(R.id.comment_count_group);
            commentCountView = (TextView) view.findViewById(R.id.comment_count);
            livingView = (TextView) view.findViewById(R.id.living);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadItem post = (ThreadItem) v.getTag();
                    if (post != null) {
                        ThreadDetailActivity.start((Activity) v.getContext(), post.id, PostViewHolder.this.zoneName);
                    }
                }
            });
        }

        public void bind(ThreadItem thread) {
            // A null item leaves the holder's earlier content and tag in place.
            if (thread != null) {
                itemView.setTag(thread);
                titleView.setText(thread.title);
                // Only the first image is shown; its url and size go through applyImagePreset
                // before loading.
                if (!CommonUtils.isListEmpty(thread.images)) {
                    imageView.setVisibility(View.VISIBLE);
                    ImageHelper.loadImageDefault(imageView, ImageHelper.applyImagePreset(thread.images.get(0).getUrl(), 7,
                            thread.images.get(0).width, thread.images.get(0).height));
                } else {
                    imageView.setVisibility(View.GONE);
                }
                contentView.setText(thread.description);
                // createdAt is in seconds; the 1000L literal makes the product a long, since an
                // int product overflows once createdAt exceeds about 2,147,483.
                lifeView.setText(CommonUtils.formatRelativeTime(new Date(thread.createdAt * 1000L)));
                // The living label appears only when seconds is positive.
                if (thread.seconds > 0) {
                    livingView.setVisibility(View.VISIBLE);
                } else {
                    livingView.setVisibility(View.GONE);
                }
                digCountView.setText(CommonUtils.formatCount(thread.browseCount));
                commentCountView.setText(CommonUtils.formatCount(thread.commentCount));
            }
        }
    }
}
