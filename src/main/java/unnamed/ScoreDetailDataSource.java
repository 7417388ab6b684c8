/*
 * Passes the role id, sid, offset and page size straight to the API's score list and subscribes on
 * an io thread; observing is left to the caller, such as ScoreDetailLoader.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.score.bean.PerGameScore;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Source of one role's battles, a page at a time.
 */
public class ScoreDetailDataSource {

    public Observable<ListResponse<PerGameScore>> load(String roleId, String sid, int offset, int limit) {
        return ApiService.getInstance().api.getRoleScoreList(roleId, sid, offset, limit).subscribeOn(Schedulers.io());
    }
}
