/*
 * Requests a friend rank list of the given type on the io scheduler. On the main thread it scans
 * the list for the current user's entry and passes the type, that entry and the whole list to the
 * view. All loads share one CompositeSubscription, so release stops every load in flight.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.UserRank;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads a friend rank board and shows it with the current user's own entry (null when the user
 * is not on the board).
 */
public class StatusSectionPresenter {

    private final RankContract.View view;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public StatusSectionPresenter(RankContract.View view) {
        this.view = view;
    }

    /**
     * Each load runs on its own, so boards of both types can load at once; refresh marks a
     * reload (nothing is cached, so every load asks the server).
     */
    public void load(boolean refresh, final int type) {
        subscriptions.add(ApiService.getInstance().api.getFriendRankList(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<UserRank>>() {
                    @Override
                    public void call(ListResponse<UserRank> response) {
                        UserRank self = null;
                        // Every entry is checked, so if the user's uid appears twice, the last
                        // match is taken.
                        for (UserRank rank : response.data) {
                            if (rank.uid == AccountManager.getCurrentUserId()) {
                                self = rank;
                            }
                        }
                        view.showRank(type, self, response.data);
                    }
                }, view.getRankContext()));
    }

    public void release() {
        // clear unsubscribes all loads but keeps the composite usable, so load may be called again
        // after release.
        subscriptions.clear();
    }
}
