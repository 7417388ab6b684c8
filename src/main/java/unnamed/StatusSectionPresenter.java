package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.data.UserRank;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads a friend rank board and shows it with the current user's own entry (null when the user
 * is not on the board).
 */
public class StatusSectionPresenter {

    private final RankContract.View view;
    private Subscription subscription;

    public StatusSectionPresenter(RankContract.View view) {
        this.view = view;
    }

    /**
     * A load still running is kept unless refresh is set, which restarts it.
     */
    public void load(boolean refresh, final int type) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            if (!refresh) {
                return;
            }
            subscription.unsubscribe();
        }
        subscription = ApiService.getInstance().api.getFriendRankList(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<UserRank>>() {
                    @Override
                    public void call(ListResponse<UserRank> response) {
                        UserRank self = null;
                        for (UserRank rank : response.data) {
                            if (rank.uid == AccountManager.getCurrentUserId()) {
                                self = rank;
                            }
                        }
                        view.showRank(type, self, response.data);
                    }
                }, view.getRankContext());
    }

    public void release() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
