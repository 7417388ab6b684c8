/*
 * Keeps a paged, de-duplicated forum list and pushes it to the view. Start, refresh and loadMore
 * all run fetchForums, which requests 20 forums at the current offset on an IO thread and handles
 * the reply on the main thread. A list and an id map hold the same forums, so local edits and
 * server pages never show one twice.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ForumListPresenter extends RxPresenter<ForumListContract.ForumListView>
        implements ForumListContract.ForumListActions {
    ForumListService service;
    List<ForumInfo> forums;
    /**
     * forums keeps display order, and forumsById holds the same objects by id for duplicate checks
     * and removal.
     */
    Map<Integer, ForumInfo> forumsById;
    /**
     * Offset of the next page, set from the server's next offset after each unfinished page.
     */
    int offset = 0;

    public ForumListPresenter(ForumListContract.ForumListView view, ForumListService service) {
        super(view);
        this.service = service;
        forums = new ArrayList<>();
        forumsById = new HashMap<>();
    }

    @Override
    public void loadMore() {
        fetchForums();
    }

    @Override
    public void refresh() {
        // Only the offset resets here; the old list stays on screen until the first page arrives
        // and clears it.
        offset = 0;
        fetchForums();
    }

    @Override
    public void removeForum(ForumInfo forum) {
        if(forumsById.containsKey(forum.id)) {
            // Removes the stored instance found by id, so a different object with the same id
            // still removes the right row.
            forums.remove(forumsById.get(forum.id));
            forumsById.remove(forum.id);
            view.showForums(forums);
        }
    }

    @Override
    public void addForum(ForumInfo forum) {
        if(forum != null && !forumsById.containsKey(forum.id)) {
            forumsById.put(forum.id, forum);
            forums.add(forum);
            view.showForums(forums);
        }
    }

    @Override
    public void onStartInternal() {
        fetchForums();
    }

    private void fetchForums() {
        if(service != null) {
            Subscription subscription = service.getForums(20, offset)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ListResponse<ForumInfo>>() {
                        @Override
                        public void call(ListResponse<ForumInfo> response) {
                            if (response != null) {
                                if(offset == 0) {
                                    forums.clear();
                                    forumsById.clear();
                                }

                                if(response.isFinish()) {
                                    view.showNoMore();
                                } else {
                                    // For example, a first page whose next offset is 20 makes the
                                    // following loadMore request 20 items from offset 20; a
                                    // finished page leaves the offset unchanged.
                                    offset = response.meta.next.offset;
                                }

                                for(ForumInfo forum : response.data) {
                                    if(forumsById.get(forum.id) == null) {
                                        forums.add(forum);
                                        forumsById.put(forum.id, forum);
                                    }
                                }
                            }
                            view.showForums(forums);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            view.showError(throwable);
                        }
                    });
            subscriptions.add(subscription);
        }
    }
}
