/*
 * Loads posts page by page and keeps a growing, deduplicated list for the view. Each load asks the
 * model for 20 posts from the current offset, runs the request on the io scheduler and handles the
 * result on the main thread, where total and offset are updated and new posts appended. Both start
 * and refresh continue from the stored offset rather than resetting it, so the view always
 * receives the whole accumulated list.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PostsPresenter extends RxPresenter<PostsContract.ContractView> implements PostsContract.Presenter {
    private PostsModel model;

    private int userId = -1;
    private int offset = 0;
    /**
     * -1 until a response carries meta; getTotal returns whatever the server last reported.
     */
    private int total = -1;

    private List<ThreadItem> posts;
    /**
     * Ids already added to posts; an item whose id appeared in an earlier page is skipped, keeping
     * posts free of duplicates across pages.
     */
    private Set<Integer> seenIds;

    public PostsPresenter(PostsContract.ContractView view, PostsModel model, int userId) {
        super(view);
        this.model = model;
        this.userId = userId;
        view.setPresenter(this);
        posts = new ArrayList<>();
        seenIds = new HashSet<>();
    }

    @Override
    public void refresh() {
        loadPosts();
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public void onStartInternal() {
        loadPosts();
    }

    private void loadPosts() {
        Subscription subscription = model.fetchPosts(20, offset, userId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<ListResponse<ThreadItem>>() {
                            @Override
                            public void call(ListResponse<ThreadItem> threadItemListResponse) {
                                handleResponse(threadItemListResponse);
                            }

                            public void handleResponse(ListResponse<ThreadItem> response) {
                                if (response != null) {
                                    if (response.meta != null) {
                                        total = response.meta.total;
                                    }
                                    // When the list is not finished, this reads meta.next, which
                                    // is only checked for null at the meta level above.
                                    if (response.isFinish()) {
                                        view.showFinished();
                                    } else {
                                        offset = response.meta.next.offset;
                                    }
                                }

                                // A null response still reaches showPosts below, which then gets
                                // the unchanged list.
                                if (response != null && !CommonUtils.isListEmpty(response.data)) {
                                    for (ThreadItem threadItem : response.data) {
                                        if (!seenIds.contains(threadItem.id)) {
                                            seenIds.add(threadItem.id);
                                            posts.add(threadItem);
                                        }
                                    }
                                }

                                // The same list instance is passed every time, holding all pages
                                // loaded so far, not just this page.
                                view.showPosts(posts);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }

                            public void handleError(Throwable throwable) {
                                view.showError(throwable);
                            }
                        }
                );
        // Kept in the base class's subscriptions collection alongside earlier loads.
        subscriptions.add(subscription);
    }
}
