/*
 * Fetches the online friend list for the current role and session on the IO scheduler and delivers
 * it on the main thread, where only its size reaches the friends view. start, resume and refresh
 * all run the same load. Each load first clears the composite subscription, so a reply from an
 * earlier request that has not yet arrived is unsubscribed and never updates the view.
 */
package unnamed;

import com.netease.bluebox.gamefriend.GameFriendInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads the online friends of the signed-in account's game role into the friends card; each load
 * replaces one still running.
 */
public class CommunityPresenter {

    private FriendsPresenter friendsView;
    private AuxiliaryDataSource dataSource;
    /**
     * Holds at most one live request; clear unsubscribes and drops what it holds but leaves the
     * composite usable for the next add.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * source names the section the card is shown in ("community").
     */
    public CommunityPresenter(FriendsPresenter friendsView, AuxiliaryDataSource dataSource, String source) {
        this.friendsView = friendsView;
        this.dataSource = dataSource;
    }

    public void start() {
        load();
    }

    public void resume() {
        load();
    }

    public void refresh() {
        load();
    }

    private void load() {
        subscriptions.clear();
        Subscription subscription = dataSource.getOnlineFriends(AccountLoginManager.getInstance().getRoleId(),
                AccountLoginManager.getInstance().getSid())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseList<GameFriendInfo>>() {
                    @Override
                    public void call(ResponseList<GameFriendInfo> response) {
                        // A null response or null list leaves the count as it was rather than
                        // showing zero; an empty list does show 0.
                        if (response != null && response.data != null) {
                            friendsView.updateOnlineCount(response.data.size());
                        }
                    }
                }, new Action1<Throwable>() {
                    // Passing an error action means a failed request ends here instead of RxJava
                    // raising OnErrorNotImplementedException.
                    @Override
                    public void call(Throwable throwable) {
                        // The card keeps the last count.
                    }
                });
        subscriptions.add(subscription);
    }
}
