/*
 * Holds at most one live subscription: reload cancels the previous one before starting a new load,
 * so a slower earlier answer can't overwrite a newer one. The source subscribes on io, and results
 * are observed on the main thread, where the presenter updates the header or reports the error.
 */
package unnamed;

import com.netease.bluebox.score.bean.OverallGameScore;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Loads the role's overall score and hands it to the presenter on the main thread; a reload drops
 * a load still running.
 */
public class ScoreListLoader {

    private final ScoreListPresenter presenter;
    private final ScoreDataSource source;
    private final String roleId;
    private Subscription subscription;

    public ScoreListLoader(ScoreListPresenter presenter, ScoreDataSource source, String roleId) {
        this.presenter = presenter;
        this.source = source;
        this.roleId = roleId;
    }

    public void reload() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The reference is kept only so the next reload can cancel it.
        subscription = source.load(roleId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OverallGameScore>() {
                    @Override
                    public void call(OverallGameScore score) {
                        presenter.showScore(score);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        presenter.showError(throwable);
                    }
                });
    }
}
