/*
 * Drives a team feed screen: on start it requests the team info, the first feed page and the
 * member settings, and it starts a countdown ticker. Feeds live in a list plus an id map that
 * blocks duplicates. loadMore appends pages in order, refreshFeeds puts new items at the top, and
 * the ticker counts down timed threads and refetches their life when it runs out. Requests run on
 * an IO thread and deliver their results on the main thread.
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

public class ThreadListPresenter extends RxPresenter<TeamIndexContract.ContractView>
        implements TeamIndexContract.Presenter {
    /**
     * Countdown step: it is passed to Ticker.every and subtracted from each timed thread's seconds
     * per tick, so one constant keeps the tick and the subtracted amount the same.
     */
    private static final int THREAD_LIFE = 10;
    private int forumId;
    private List<FeedItem> threads;
    private Map<Integer, FeedItem> threadsById;
    private TeamRepository threadService;
    /**
     * Offset of the next page; it starts at 0 and advances from each unfinished page's next
     * offset.
     */
    private int offset;

    public ThreadListPresenter(TeamIndexContract.ContractView view, TeamRepository service, int forumId) {
        super(view);
        // The presenter registers itself with the view, so callers need not call setPresenter.
        view.setPresenter(this);
        this.forumId = forumId;
        threads = new ArrayList<>();
        threadsById = new HashMap<>();
        threadService = service;
    }

    @Override
    public void loadMore() {
        loadThreads();
    }

    @Override
    public void refresh() {
        offset = 0;
        // Unlike loadMore, refresh clears the list and map at once, so the next page starts from
        // an empty list.
        threads.clear();
        threadsById.clear();
        loadThreads();
    }

    @Override
    public void refreshFeeds() {
        // Fetches the newest 10 feeds from offset 0 without touching offset, only to find items
        // that are not yet shown.
        Subscription subscription = threadService.fetchTeamFeeds(forumId, 10, 0)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<FeedItem>>() {
                    @Override
                    public void call(ListResponse<FeedItem> response) {
                        if(response != null && response.data != null) {
                            // Walking backwards and inserting each new item at index 0 keeps the
                            // server order at the top: for [A, B, C] with A and B new, B goes in
                            // first and then A above it, giving A, B and then the old list.
                            for(int i = response.data.size() - 1; i >= 0; i--) {
                                FeedItem feed = response.data.get(i);
                                if(!threadsById.containsKey(feed.id)) {
                                    threadsById.put(feed.id, feed);
                                    threads.add(0, feed);
                                    view.onFeedUpdated(0, feed);
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // failures of this refresh are silently ignored
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void postFeed(String content) {
        // Sends content through applyToTeam; the view's change control is enabled only when
        // retCode is 0, and success also refetches the member settings through quitTeam.
        threadService.applyToTeam(forumId, content)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        view.setChangeEnabled(response.retCode == 0);

                        if(response.retCode == 0) {
                            quitTeam();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(5, throwable);
                    }
                });
    }

    @Override
    public void onStartInternal() {
        // The four requests run independently; the ticker tolerates an empty list, so it can start
        // before the first page arrives.
        loadForumInfo();
        loadMore();
        quitTeam();
        startLifeTimer();
    }

    private void loadThreads() {
        Subscription subscription = threadService.fetchTeamFeeds(forumId, 10, offset)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<FeedItem>>() {
                    @Override
                    public void call(ListResponse<FeedItem> response) {
                        // A finished page calls showLoading and keeps the offset, so another
                        // loadMore asks for the same page again, and the map then skips its items.
                        if(response.isFinish()) {
                            view.showLoading();
                        } else {
                            offset = response.meta.next.offset;
                        }

                        // New feeds are appended in page order; showFeeds gets the whole list, not
                        // only the new page.
                        if(response.data != null) {
                            for (FeedItem feed : response.data) {
                                if(!threadsById.containsKey(feed.id)) {
                                    threadsById.put(feed.id, feed);
                                    threads.add(feed);
                                }
                            }
                            view.showFeeds(threads);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Each request passes its own code to showError: 1 for team info, 2 for a
                        // feed page, 4 for settings and 5 for posting.
                        view.showError(2, throwable);
                    }
                });
        subscriptions.add(subscription);
    }

    private void startLifeTimer() {
        Subscription subscription = Ticker.getInstance().every(THREAD_LIFE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if(!CommonUtils.isListEmpty(threads)) {
                            for(FeedItem feed : threads) {
                                // Feeds of type 1 are treated as holding a ThreadItem, and only
                                // threads of type 1 count down.
                                if(feed.type == 1 && feed.data != null) {
                                    ThreadItem thread = (ThreadItem) feed.data;
                                    if(thread.type == 1) {
                                        // With 25 seconds left, the count goes to 15, then 5, then
                                        // -5, which is clamped to 0 and triggers a life refetch;
                                        // until the reply changes type or seconds, each later tick
                                        // refetches again.
                                        thread.seconds -= THREAD_LIFE;
                                        if(thread.seconds <= 0) {
                                            thread.seconds = 0;
                                            refreshThreadLife(feed.id, thread.id);
                                        }
                                    }
                                }
                            }
                            // hideLoading runs once per tick, after the loop, whenever the list is
                            // not empty.
                            view.hideLoading();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * threadId is the feed id used as the map key, and feedId is the thread's own id sent to
     * fetchTeamLife, which matches how startLifeTimer calls it.
     */
    private void refreshThreadLife(int threadId, int feedId) {
        Subscription subscription = threadService.fetchTeamLife(feedId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThreadLifeInfo>() {
                    @Override
                    public void call(ThreadLifeInfo info) {
                        // The feed is looked up again because it may have been removed while the
                        // request was pending, for example by refresh.
                        FeedItem feed = threadsById.get(threadId);
                        if(feed != null && feed.data != null && info != null) {
                            ThreadItem thread = (ThreadItem) feed.data;
                            // Replacing type and seconds restarts the countdown from the server's
                            // value, or stops it if lifeType is no longer 1.
                            thread.type = info.lifeType;
                            thread.seconds = info.life;
                            // The row is already in the list: it is redrawn as on each tick.
                            view.hideLoading();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error(throwable.getMessage());
                    }
                });
        subscriptions.add(subscription);
    }

    private void loadForumInfo() {
        Subscription subscription = threadService.fetchTeamInfo(forumId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ForumInfo>() {
                    @Override
                    public void call(ForumInfo info) {
                        view.showTeamInfo(info);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(1, throwable);
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Fetches the member settings for forumId and passes the MemberRights to showTeamSetting;
     * onStartInternal and a successful postFeed both call it.
     */
    @Override
    public void quitTeam() {
        Subscription subscription = threadService.fetchTeamSetting(forumId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MemberRights>() {
                    @Override
                    public void call(MemberRights memberRights) {
                        view.showTeamSetting(memberRights);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(4, throwable);
                    }
                });
        subscriptions.add(subscription);
    }
}
