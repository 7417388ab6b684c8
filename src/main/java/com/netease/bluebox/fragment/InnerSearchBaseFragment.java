/*
 * Runs a paged search list inside a fragment, and leaves the search type, the result storage, the
 * rows and the adapter to subclasses. When the view is created, initViews wires the views and
 * loadData fetches a default list for the type before any keyword exists. After that, search()
 * starts keyword queries through doSearch. The retry button and reaching the list bottom both call
 * the default load when no keyword is set, and otherwise continue the keyword search. The fields
 * keyword, offset, loading and finished are shared by these calls and by the response callbacks,
 * which run on the main thread.
 */
package com.netease.bluebox.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.activity.InnerSearchActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.Game;
import com.netease.bluebox.data.SearchResult;
import com.netease.bluebox.data.User;
import com.netease.bluebox.view.KzBlankView;
import com.netease.bluebox.view.LoadingView;
import com.netease.bluebox.view.XRecyclerView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.CommonUtils;
import unnamed.DeviceInfo;
import unnamed.ErrorView;
import unnamed.WeakViewErrorReporter;

/**
 * Subclasses implement getSearchType, showResult, clearResults and createAdapter. showResult is
 * handed every page, first or later, so the subclass list grows across pages until clearResults
 * empties it.
 */
public abstract class InnerSearchBaseFragment extends BaseFragment {

    protected XRecyclerView recyclerView;
    protected View blankLayout;
    protected KzBlankView blankView;
    protected LoadingView loadingView;

    /**
     * Last keyword given to doSearch. While it is null or empty, the list shows the default load
     * for the type instead of search results.
     */
    protected String keyword;
    /**
     * Paging cursor for the next request, copied from a response's meta.next.offset. Zero marks a
     * first page: that shows the full loading view and, in doSearch, clears earlier results.
     */
    private int offset = 0;
    /**
     * True while a keyword search is in flight. doSearch returns early until the success or error
     * callback resets it.
     */
    private boolean loading = false;
    /**
     * Copied from the last response's finish flag. When it is true, bottom refresh is turned off.
     */
    private boolean finished = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before loadData, because the load callbacks use loadingView and
        // recyclerView, which it assigns.
        View root = inflater.inflate(R.layout.fragment_inner_search, container, false);
        initViews(root);
        loadData();
        return root;
    }

    protected void initViews(View root) {

        recyclerView = (XRecyclerView) root.findViewById(R.id.recyclerview);
        blankLayout = root.findViewById(R.id.blank_layout);
        blankView = (KzBlankView) root.findViewById(R.id.blank_view);

        loadingView = (LoadingView) root.findViewById(R.id.loading_view);
        // Retry reruns whatever the current mode uses: the default load with no keyword, or the
        // keyword search with refresh false so that the same keyword is not rejected as a repeat.
        loadingView.setOnLoadListener(new ErrorView.LoadingCallback() {
            @Override
            public void onRetry() {
                if (TextUtils.isEmpty(keyword)) {
                    loadData();
                } else {
                    doSearch(keyword, false);
                }
            }
        });

        blankView.setText(getBlankText());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Reaching the bottom asks for the next page with the same branching as retry. doSearch
        // reads the stored offset.
        recyclerView.setOnBottomRefreshListener(new XRecyclerView.OnBottomRefreshListener() {
            @Override
            public void onBottomRefresh() {
                if (TextUtils.isEmpty(keyword)) {
                    loadData();
                } else {
                    doSearch(keyword, false);
                }
            }
        });
        // Subclasses cache the adapter. showResult and clearResults notify that same instance, so
        // it has to be attached before any response arrives.
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * Picks the keyword-less load by search type. Any type other than 1, 2 or 5 starts no request.
     */
    protected void loadData() {
        int type = getSearchType();
        if (type == 1) {
            loadHotGames();
        } else if (type == 2) {
            loadAtList();
        } else if (type == 5) {
            loadTeams();
        }
    }

    /**
     * Not-found text for the blank view, chosen by type: the game, user or team was not found.
     * Other types get an empty string.
     */
    protected String getBlankText() {
        int type = getSearchType();
        if (type == 1) {
            return "没有搜到该游戏";
        } else if (type == 2) {
            return "没有搜到该用户";
        } else if (type == 5) {
            return "没有搜到该小组";
        }
        return "";
    }

    /**
     * Subclasses pass whether their list is empty. An empty list with no keyword asks a hosting
     * InnerSearchActivity to hide results, rather than showing the not-found view. An empty
     * keyword result shows blankLayout, and a non-empty list hides it.
     */
    protected void updateBlankState(boolean showState) {
        if (showState) {
            if (TextUtils.isEmpty(keyword)) {
                FragmentActivity activity = getActivity();
                if (activity instanceof InnerSearchActivity) {
                    ((InnerSearchActivity) activity).hideResults();
                }
            } else {
                blankLayout.setVisibility(View.VISIBLE);
            }
        } else {
            blankLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests 10 hot games starting at offset, runs the call on the io scheduler and delivers the
     * result on the main thread. The onCode override on the error path only ends the list's
     * loading state.
     */
    private void loadHotGames() {
        if (offset == 0) {
            loadingView.showLoading();
        }

        ApiService.getInstance().api.getHotGames(10, offset, DeviceInfo.getManufacturer(), DeviceInfo.getModel(), "brief")
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<Game>>() {

                    @Override
                    public void call(ListResponse<Game> response) {
                        loadingView.hide();
                        finished = response.isFinish();
                        if (finished) {
                            recyclerView.setBottomRefreshable(false);
                        }
                        recyclerView.finishLoading();
                        // The offset advances only when the response carries a next cursor.
                        // Without one, the next bottom refresh asks for the same offset again.
                        if (response.meta != null && response.meta.next != null) {
                            offset = response.meta.next.offset;
                        }
                        SearchResult sr = new SearchResult();
                        sr.games = response.data;
                        showResult(sr);
                    }

                }, new WeakViewErrorReporter(loadingView) {
                    @Override
                    public void onCode(int code) {
                        recyclerView.finishLoading();
                    }

                });
    }

    /**
     * The request takes no offset, and bottom refresh is turned off after the first response, so
     * this default user list is loaded once and not paged.
     */
    private void loadAtList() {
        if (offset == 0) {
            loadingView.showLoading();
        }

        ApiService.getInstance().api.getMyAtList(2)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<User>>() {

                    @Override
                    public void call(ListResponse<User> response) {
                        loadingView.hide();
                        recyclerView.finishLoading();
                        recyclerView.setBottomRefreshable(false);
                        SearchResult sr = new SearchResult();
                        sr.users = response.data;
                        showResult(sr);
                    }

                }, new WeakViewErrorReporter(loadingView) {

                    @Override
                    public void onCode(int code) {
                        recyclerView.finishLoading();
                    }

                });
    }

    private void loadTeams() {

    }

    /**
     * Entry point for a new keyword. A keyword that CommonUtils.isEmpty reports as empty is
     * ignored, and the current list stays as it is.
     */
    public void search(String keyword) {
        if (CommonUtils.isEmpty(keyword)) {
            return;
        }
        doSearch(keyword, true);
    }

    /**
     * refresh is true for a new search coming from search(), and false for a retry or the next
     * page of the current keyword.
     */
    private void doSearch(final String keyword, boolean refresh) {
        if (loading) {
            return;
        }

        // A fresh search for the keyword already shown is skipped
        if (this.keyword != null && refresh && keyword.equals(this.keyword)) {
            // Without this return, resubmitting the shown keyword would fetch the next page
            // instead of doing nothing.
            return;
        } else if (!keyword.equals(this.keyword)) {
            // A different keyword, including the first one while this.keyword is null, restarts
            // paging. For example, keyword "a" has paged to offset 20 and then search("b")
            // arrives: offset returns to 0, the old rows are cleared, and bottom refresh is turned
            // back on after an earlier finished search turned it off.
            offset = 0;
            recyclerView.setBottomRefreshable(true);
        }

        // Set before the request goes out, so that a bottom refresh arriving meanwhile is dropped
        // instead of fetching the same offset twice.
        loading = true;
        this.keyword = keyword;

        // Only a first page clears the subclass list and shows the loading view. Later pages are
        // appended below the existing rows.
        if (offset == 0) {
            clearResults();
            loadingView.showLoading();
        }

        int type = getSearchType();

        ApiService.getInstance().api.search(this.keyword, type, offset, 10)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<SearchResult>bindToLifecycle())
                .subscribe(new Action1<SearchResult>() {
                    @Override
                    public void call(SearchResult searchResult) {
                        loading = false;
                        finished = searchResult.isFinish();
                        if (finished) {
                            recyclerView.setBottomRefreshable(false);
                        }
                        recyclerView.finishLoading();
                        if (searchResult.meta != null && searchResult.meta.next != null) {
                            offset = searchResult.meta.next.offset;
                        }
                        showResult(searchResult);
                        loadingView.hide();
                    }

                }, new WeakViewErrorReporter(loadingView) {

                    @Override
                    public boolean shouldRetry(int code, String message) {
                        return offset != 0;
                    }

                    @Override
                    public void onCode(int code) {
                        // loading must be reset on error too. If it stayed true, every later
                        // doSearch call would return early and no further search could run.
                        loading = false;
                        recyclerView.finishLoading();
                    }

                });
    }

    /**
     * Selects both the default load and the type sent to the search API. The game, user and team
     * fragments return 1, 2 and 5.
     */
    protected abstract int getSearchType();

    protected abstract void showResult(SearchResult result);

    /**
     * Called before a first-page keyword search, to empty the subclass list before new rows
     * arrive.
     */
    protected abstract void clearResults();

    protected abstract RecyclerView.Adapter createAdapter();

}
