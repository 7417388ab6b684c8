/*
 * Drives the feed screen. It keeps the loaded feeds in an ordered list plus an id map used to skip
 * duplicates. It loads pages from a FeedService on the io scheduler, handles the results on the
 * Android main thread and pushes every change to the view. Paging follows the cursor and offset
 * returned with each page, and deletes remove the row locally before the request runs. A ticker
 * started with the first load counts down thread lifetimes; when one hits zero, it asks the server
 * whether to drop the feed or to set a new lifetime.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FeedListPresenter extends RxPresenter<FeedContract.FeedView> implements FeedContract.FeedPresenter {

    /**
     * items and itemsById must stay in step: every add or remove below touches both, and the
     * positions passed to the view are indices into items.
     */
    private List<FeedItem> items;
    private Map<Integer, FeedItem> itemsById;
    private FeedService service;
    private long cursor = 0;
    private int offset = 0;
    private boolean reachedEnd = false;
    /**
     * Counts local deletes since the last page arrived; every page response resets it.
     */
    private int deletedSinceLoad = 0;
    /**
     * Counts chained top-up loads while the list stays short, up to five.
     */
    private int emptyLoadCount = 0;

    public FeedListPresenter(FeedContract.FeedView feedView, FeedService service) {
        super(feedView);
        feedView.setPresenter(this);
        items = new ArrayList<FeedItem>();
        itemsById = new HashMap<Integer, FeedItem>();
        this.service = service;
    }

    @Override
    public void deleteItem(int feedId) {
        // The row disappears before the server answers. An id that is not loaded still sends the
        // delete request, and both the response and any error are ignored.
        FeedItem item = itemsById.get(feedId);
        int index = indexOf(item);
        if (index >= 0) {
            items.remove(item);
            itemsById.remove(feedId);
            view.removeItem(index, item);
        }

        Subscription subscription = service.deleteFeed(feedId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        onResponse(response);
                    }

                    public void onResponse(Response response) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        // delete may fail
                    }
                });

        subscriptions.add(subscription);

        // Each delete shrinks the list. After ten deletes with no page response in between, and
        // while more pages exist, a ten-item page is fetched to refill it.
        if (!reachedEnd) {
            deletedSinceLoad ++;
            if (deletedSinceLoad >= 10) {
                loadPage(10);
            }
        }
    }

    @Override
    public void loadMore() {
        loadDefaultPage();
    }

    @Override
    public void refresh() {
        // Paging restarts from the newest page with empty collections, so the first response
        // replaces the whole shown list.
        cursor = 0;
        offset = 0;
        items.clear();
        itemsById.clear();
        loadDefaultPage();
    }

    @Override
    public void loadNewer() {
        // Always fetches the first page (cursor and offset 0) with limit 10, and leaves the paging
        // position untouched.
        Subscription subscription = service.loadFeeds(10, 0, 0)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<FeedItem>>() {
                    @Override
                    public void call(ListResponse<FeedItem> feedPage) {
                        onResponse(feedPage);
                    }

                    public void onResponse(ListResponse<FeedItem> feedPage) {
                        if (feedPage == null || feedPage.data == null) {
                            return;
                        }

                        // Walks the page backwards and inserts each unknown feed at 0, so new
                        // feeds land on top in server order. Example: for a page of a, b, c with b
                        // already loaded, c is inserted and then a, giving a, c, then the old
                        // list.
                        for (int i = feedPage.data.size() - 1; i >= 0; i--) {
                            FeedItem feed = feedPage.data.get(i);

                            if (!itemsById.containsKey(feed.id)) {
                                itemsById.put(feed.id, feed);
                                items.add(0, feed);
                                view.insertItem(0, feed);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                    }
                });

        subscriptions.add(subscription);
    }

    @Override
    public void onStartInternal() {
        loadMore();

        startLifeTicker();
    }

    private void loadDefaultPage() {
        loadPage(20);
    }

    private void loadPage(int limit) {
        Subscription subscription = service.loadFeeds(limit, cursor, offset)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<FeedItem>>() {
                    @Override
                    public void call(ListResponse<FeedItem> feedPage) {
                        onPageResponse(feedPage);
                    }

                    public void onPageResponse(ListResponse<FeedItem> feedPage) {
                        deletedSinceLoad = 0;
                        // meta.next is read only when the page is not finished, and the page
                        // itself must be non-null here.
                        if (feedPage.isFinish()) {
                            view.showNoMore();
                            reachedEnd = true;
                        } else {
                            cursor = feedPage.meta.next.timestamp;
                            offset = feedPage.meta.next.offset;
                        }

                        // Only unseen ids are appended, and then the whole accumulated list, not
                        // just the new page, goes to the view.
                        if (feedPage.data != null) {
                            for (FeedItem item : feedPage.data) {
                                if (!itemsById.containsKey(item.id)) {
                                    itemsById.put(item.id, item);
                                    items.add(item);
                                }
                            }
                        }
                        view.showFeeds(items);

                        // While five or fewer feeds are loaded and more pages exist, ten more are
                        // requested from the new position, up to five times in a row. Example: a
                        // page leaving 3 feeds starts the chain; if every follow-up still leaves
                        // five or fewer, the fifth follow-up's response stops it and resets the
                        // count.
                        if (items.size() <= 5 && !reachedEnd && emptyLoadCount < 5) {
                            emptyLoadCount++;
                            loadPage(10);
                        } else {
                            emptyLoadCount = 0;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        // Only page loads report errors to the view; loadNewer, delete and life
                        // lookups stay silent.
                        view.showError(throwable);
                    }
                });

        subscriptions.add(subscription);
    }

    private void startLifeTicker() {
        Subscription subscription = Ticker.getInstance().every(10)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        onTick(tick);
                    }

                    public void onTick(Long tick) {
                        // Each tick takes 10 off seconds, matching the every(10) argument, for
                        // feeds of type 1 whose ThreadItem is also type 1. Example: 25 becomes 15,
                        // then 5, then clamps to 0 and triggers a lifetime lookup.
                        if (CommonUtils.isListEmpty(items)) {
                            return;
                        }
                        for (FeedItem item : items) {
                            if (item.type == 1 && item.data != null) {
                                ThreadItem t = (ThreadItem) item.data;
                                if (t.type != 1) {
                                    continue;
                                }
                                t.seconds -= 10;
                                // A thread left at 0 drops below zero again on the next tick, so a
                                // lookup is sent on every tick until a response sets a new
                                // lifetime or removes the feed.
                                if (t.seconds <= 0) {
                                    t.seconds = 0;
                                    applyLifeInfo(item.id, t.id);
                                }
                            }
                        }
                        // Countdown rows are redrawn on every tick that has items, whether or not
                        // any lifetime reached zero.
                        view.refreshCountdown();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                    }
                });

        subscriptions.add(subscription);
    }

    private void applyLifeInfo(int feedId, int thrdId) {
        service.fetchLifeInfo(thrdId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadLifeInfo>() {
                    @Override
                    public void call(ThreadLifeInfo life) {
                        onLifeInfo(life);
                    }

                    public void onLifeInfo(ThreadLifeInfo life) {
                        // When lifeType is 0, the feed is removed from both collections and from
                        // the view. Otherwise the returned lifetime is copied into the thread and
                        // that row is refreshed. In both branches, a feed that is already gone is
                        // skipped.
                        if (life.lifeType == 0) {
                            FeedItem item = itemsById.get(feedId);
                            int index = indexOf(item);
                            if (index >= 0) {
                                items.remove(item);
                                itemsById.remove(feedId);
                                view.removeItem(index, item);
                            }

                        } else {
                            FeedItem item = itemsById.get(feedId);
                            if (item == null || item.data == null) {
                                return;
                            }

                            ((ThreadItem) item.data).seconds = life.life;
                            view.updateItem(indexOf(item), item);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                    }
                });
    }

    private int indexOf(FeedItem item) {
        // Returns -1 for a null item or an empty list, and callers treat -1 as not loaded.
        if (CommonUtils.isListEmpty(items) || item == null) {
            return -1;
        }
        return items.indexOf(item);
    }
}
