/*
 * Wraps the score given to the constructor as a single-item stream.
 */
package unnamed;

import com.netease.bluebox.score.bean.PerGameScore;

import rx.Observable;

/**
 * Source of the battle that SingleBattleActivity shows: the PerGameScore it was opened with.
 */
public class SingleBattleDataSource {

    private final PerGameScore score;

    public SingleBattleDataSource(PerGameScore score) {
        this.score = score;
    }

    public Observable<PerGameScore> load() {
        // Emits that same object, even null, on subscribe and then completes, with no thread
        // switch.
        return Observable.just(score);
    }
}
