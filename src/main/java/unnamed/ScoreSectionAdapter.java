/*
 * Wires a SimpleDataSource to a UserHeaderPresenter: load subscribes to the model's stream with
 * the work on the io scheduler and the results on the main thread, sending each score to showScore
 * and any failure to showError.
 */
package unnamed;

import com.netease.bluebox.score.bean.OverallGameScore;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads a score from its model and hands it to the score header on the main thread; a new load
 * drops one still running.
 */
public class ScoreSectionAdapter<T extends OverallGameScore> {

    private final UserHeaderPresenter view;
    private final SimpleDataSource<T> model;
    /**
     * The latest load; null until load is first called, and kept after that load ends.
     */
    private Subscription subscription;

    public ScoreSectionAdapter(UserHeaderPresenter view, SimpleDataSource<T> model) {
        this.view = view;
        this.model = model;
    }

    public void load() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = model.load()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T score) {
                        // Runs for every item the stream emits, not only the first.
                        view.showScore(score);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(throwable);
                    }
                });
    }
}
