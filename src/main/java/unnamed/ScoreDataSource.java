/*
 * Asks the API for a role's overall score with a null sid, subscribing on an io thread; the caller
 * chooses where the results are observed.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.score.bean.OverallGameScore;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Source of a role's overall score (UserScoreActivity's header).
 */
public class ScoreDataSource {

    public Observable<OverallGameScore> load(String roleId) {
        return ApiService.getInstance().api.getRoleOverallScore(roleId, null).subscribeOn(Schedulers.io());
    }
}
