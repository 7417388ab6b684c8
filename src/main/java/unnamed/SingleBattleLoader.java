/*
 * Subscribes the presenter to a SingleBattleDataSource. Each reload drops the previous
 * subscription, then sends the battle to showBattle and any error to showError.
 */
package unnamed;

import com.netease.bluebox.score.bean.PerGameScore;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Loads the battle from its source and hands it to the presenter on the main thread; a reload
 * drops a load still running.
 */
public class SingleBattleLoader {

    private final SingleBattlePresenter presenter;
    private final SingleBattleDataSource source;
    private Subscription subscription;

    public SingleBattleLoader(SingleBattlePresenter presenter, SingleBattleDataSource source) {
        this.presenter = presenter;
        this.source = source;
    }

    public void reload() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // There is no subscribeOn, so the source runs on the calling thread and only delivery
        // moves to the main thread; even a source that emits at once is delivered in a later
        // main-thread pass.
        subscription = source.load()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PerGameScore>() {
                    @Override
                    public void call(PerGameScore score) {
                        presenter.showBattle(score);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        presenter.showError(throwable);
                    }
                });
    }
}
