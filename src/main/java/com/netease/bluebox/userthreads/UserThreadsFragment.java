/*
 * Lists a user's threads in a RecyclerView fed by a PostsPresenter that calls back into this view.
 * onCreate builds the adapter and presenter and starts loading at once, so showPosts or showError
 * can arrive before onCreateView exists. The view methods null-check their widgets and keep
 * dataLoaded and error so onCreateView can restore the right state. Scrolling to the bottom asks
 * the presenter for more until showFinished turns bottom refresh off.
 */
package com.netease.bluebox.userthreads;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.fragment.UserPostsFragment;
import com.netease.bluebox.thread.ui.ThreadDetailActivity;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.XRecyclerView;
import com.netease.ypw.android.business.view.LoadingView;

import java.util.List;

import unnamed.ActivityErrorReporter;
import unnamed.WeakViewErrorReporter;
import unnamed.ItemActionListener;
import unnamed.PostsContract;
import unnamed.PostsModel;
import unnamed.PostsPresenter;
import unnamed.ThreadItem;

public class UserThreadsFragment extends BaseFragment implements PostsContract.ContractView {
    /**
     * Stays false until the first showPosts. It decides whether onCreateView restarts the loading
     * spinner and whether updateVisibility shows the list.
     */
    private boolean dataLoaded = false;

    private UserPostsFragment.PostsAdapter adapter;
    private PostsContract.Presenter presenter;
    private XRecyclerView recyclerView;
    private LoadingView loadingView;
    private KzBlankView blankView;
    /**
     * Held only when showError finds neither a showing loading view nor an attached activity;
     * onCreateView reports it once views exist.
     */
    private Throwable error;
    private String zoneName;

    @Override
    public String getPageName() {
        return null;
    }

    public static UserThreadsFragment newInstance(int userId, String zoneName) {
        UserThreadsFragment f = new UserThreadsFragment();
        Bundle arg = new Bundle();
        arg.putInt("userId", userId);
        arg.putString("zoneName", zoneName);
        f.setArguments(arg);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int userId;
        // -1 when the argument is missing, such as when the fragment was not made through
        // newInstance.
        userId = getArguments().getInt("userId", -1);
        zoneName = getArguments().getString("zoneName");

        ItemActionListener clickListener = new ItemActionListener<ThreadItem>() {
            @Override
            public void onItemAction(View v, ThreadItem item, Object... args) {
                if (item != null) {
                    ThreadDetailActivity.start((Activity) v.getContext(), item.id, zoneName);
                }
            }
        };
        adapter = new UserPostsFragment.PostsAdapter(zoneName);
        // The presenter hands itself back through setPresenter.
        new PostsPresenter(this, new PostsModel(), userId);
        // presenter is non-null here only if the PostsPresenter constructor called setPresenter on
        // this fragment.
        presenter.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xrecycler_fragment, container, false);

        recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                presenter.refresh();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        blankView = (KzBlankView) view.findViewById(R.id.empty);
        blankView.setImageDrawableId(R.drawable.blankpage07);

        blankView.setText("暂无帖子");

        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        // If posts already arrived before the view was built, the spinner stays off.
        if (!dataLoaded) {
            loadingView.restartLoading();
        }
        // At this point the spinner is showing whenever data has not loaded, so the stored error
        // goes to a WeakViewErrorReporter on it.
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
    public void showPosts(List<ThreadItem> threads) {
        // recyclerView is still null when results arrive before onCreateView.
        if (recyclerView != null) {
            recyclerView.finishLoading();
        }

        dataLoaded = true;
        if (loadingView != null) {
            loadingView.hide();
        }
        adapter.setPosts(threads);
        updateVisibility();
        // Passes 0 and the presenter's total count to the fragment's listeners.
        notifyListeners(0, presenter.getTotal());
    }

    @Override
    public void showError(Throwable error) {
        // Reports on the loading view while it is visible, otherwise through the activity. With
        // neither, the error waits in the field for onCreateView.
        if (loadingView != null && loadingView.isShowing()) {
            new WeakViewErrorReporter(loadingView).handleError(error);
        } else if (getActivity() != null) {
            new ActivityErrorReporter(getActivity()).handleError(error);
        } else {
            this.error = error;
        }
        updateVisibility();
    }



    @Override
    public void showFinished() {
        if (recyclerView != null) {
            // Turns off bottom refresh so the list stops asking the presenter for further pages.
            recyclerView.setBottomRefreshable(false);
        }
    }

    @Override
    public void setPresenter(PostsContract.Presenter presenter) {
        bindPresenter((PostsContract.Presenter)presenter);
    }

    public void bindPresenter(PostsContract.Presenter presenter) {
        this.presenter = presenter;
    }


    private void updateVisibility() {
        // Does nothing until onCreateView has bound both views.
        if (recyclerView == null || blankView == null) {
            return;
        }

        if (dataLoaded) {
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter.getItemCount() > 0) {
                blankView.setVisibility(View.GONE);
            } else {
                blankView.setVisibility(View.VISIBLE);
            }
        } else {
            // INVISIBLE rather than GONE keeps their layout space while loading. The blank view
            // appears only once loading has finished with an empty adapter.
            recyclerView.setVisibility(View.INVISIBLE);
            blankView.setVisibility(View.INVISIBLE);
        }
    }
}
