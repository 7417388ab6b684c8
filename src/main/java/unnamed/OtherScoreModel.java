/*
 * Chains two API calls: first the user's bound main role for game 1, then that role's overall
 * score, looked up by role id and server id.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.boxaccount.BindRoleInfo;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Observable;
import rx.functions.Func1;

/**
 * Another user's score: the overall score of their main role in the game (id 1, as the user
 * search asks), or null when they have bound none.
 */
public class OtherScoreModel implements SimpleDataSource<OverallGameScore> {

    private final int uid;

    public OtherScoreModel(int uid) {
        this.uid = uid;
    }

    @Override
    public Observable<OverallGameScore> load() {
        return ApiService.getInstance().api.getBindedMainGameRole(uid, 1)
                .flatMap(new Func1<ResponseList<BindRoleInfo>, Observable<OverallGameScore>>() {
                    @Override
                    public Observable<OverallGameScore> call(ResponseList<BindRoleInfo> roles) {
                        // A null response or an empty role list emits a single null instead of an
                        // error, so subscribers must handle a null score.
                        if (roles == null || CommonUtils.isListEmpty(roles.data)) {
                            return Observable.just(null);
                        }
                        // Only the first role is used when several come back; its roleId and sid
                        // feed the second call.
                        BindRoleInfo role = roles.data.get(0);
                        return ApiService.getInstance().api.getRoleOverallScore(role.roleId, role.sid);
                    }
                });
    }
}
