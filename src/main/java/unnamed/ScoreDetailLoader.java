/*
 * Turns page requests into offset-based calls on ScoreDetailDataSource and hands each page to
 * ScoreDetailPresenter on the main thread. The next offset is the number of scores the presenter
 * already holds, so pages line up only while nothing else changes that list. A loading flag,
 * cleared on success or failure, blocks loadMore while a load runs; reload ignores the flag and
 * cancels the current subscription first.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.score.bean.PerGameScore;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Pages through the role's battles: reload starts again from the first page, loadMore asks for
 * the page after those shown (ignored while a load runs).
 */
public class ScoreDetailLoader {
    private static final int PAGE_SIZE = 20;

    private final ScoreDetailPresenter presenter;
    private final ScoreDetailDataSource source;
    private final String roleId;
    private final String sid;
    private Subscription subscription;
    /**
     * Set before each call and cleared in both callbacks; if a reload cancels a load, the flag
     * stays set until the new load ends.
     */
    private boolean loading;

    public ScoreDetailLoader(ScoreDetailPresenter presenter, ScoreDetailDataSource source, String roleId, String sid) {
        this.presenter = presenter;
        this.source = source;
        this.roleId = roleId;
        this.sid = sid;
    }

    public void reload() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        load(0);
    }

    public void loadMore() {
        if (!loading) {
            load(presenter.getScoreCount());
        }
    }

    private void load(final int offset) {
        loading = true;
        subscription = source.load(roleId, sid, offset, PAGE_SIZE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<PerGameScore>>() {
                    @Override
                    public void call(ListResponse<PerGameScore> response) {
                        loading = false;
                        // An offset of 0 tells the presenter to replace its list rather than
                        // append. Example: with 40 shown, loadMore asks for offset 40, limit 20.
                        presenter.showScores(offset == 0, response.data, response.isFinish());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loading = false;
                        presenter.showError(throwable);
                    }
                });
    }
}
