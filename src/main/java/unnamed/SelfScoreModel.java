/*
 * Implements SimpleDataSource by chaining two RoleManager requests, taking the RoleManager from
 * the account login manager's singleton.
 */
package unnamed;

import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.ypw.android.business.data.dto.ResponseList;
import com.netease.bluebox.boxaccount.BindRoleInfo;

import rx.Observable;
import rx.functions.Func1;

/**
 * The signed-in user's score: their bound roles are loaded again, then the current role's overall
 * score (null when no role is bound).
 */
public class SelfScoreModel implements SimpleDataSource<OverallGameScore> {

    @Override
    public Observable<OverallGameScore> load() {
        final RoleManager roleManager = AccountLoginManager.getInstance().getRoleManager();
        return roleManager.requestBindRoles()
                .flatMap(new Func1<ResponseList<BindRoleInfo>, Observable<OverallGameScore>>() {
                    @Override
                    public Observable<OverallGameScore> call(ResponseList<BindRoleInfo> roles) {
                        // The role list is not read; flatMap only makes the score request start
                        // after the role response, once per response, and an error in either
                        // request ends the stream with that error.
                        return roleManager.loadOverallScore();
                    }
                });
    }
}
