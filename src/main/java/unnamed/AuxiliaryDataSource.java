/*
 * Asks the shared API client for the friends online for one roleId and sid. The Observable is
 * returned as is, so the caller picks threads and subscribes.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.gamefriend.GameFriendInfo;
import com.netease.ypw.android.business.data.dto.ResponseList;

import rx.Observable;

/**
 * Data of the auxiliary home section: the online friends of a game role.
 */
public class AuxiliaryDataSource {

    public Observable<ResponseList<GameFriendInfo>> getOnlineFriends(String roleId, String sid) {
        return ApiService.getInstance().api.getGameOnlineFriends(roleId, sid);
    }
}
