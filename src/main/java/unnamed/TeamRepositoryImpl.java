/*
 * Fulfils each TeamRepository call by forwarding it to the shared ApiService instance. Only
 * applyToTeam builds a request body. Observables are returned without schedulers, so threading is
 * left to subscribers such as TeamListPresenter.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Observable;

public class TeamRepositoryImpl implements TeamRepository {
    @Override
    public Observable<ForumInfo> fetchTeamInfo(int teamId) {
        return ApiService.getInstance().api.getTeamInfo(teamId);
    }

    @Override
    public Observable<ListResponse<FeedItem>> fetchTeamFeeds(int teamId, int start, int limit) {
        return ApiService.getInstance().api.getTeamFeeds(teamId, start, limit);
    }

    @Override
    public Observable<MemberRights> fetchTeamSetting(int teamId) {
        return ApiService.getInstance().api.getMyTeamSetting(teamId);
    }

    @Override
    public Observable<ThreadLifeInfo> fetchTeamLife(int teamId) {
        // Life info is read from threadSource, not from api.
        return ApiService.getInstance().threadSource.getLife(teamId);
    }

    @Override
    public Observable<Response> applyToTeam(int teamId, String desc) {
        // The application text is sent as the "desc" property of the request body.
        Request request = new Request();
        request.addProperties("desc", desc);
        return ApiService.getInstance().api.applyTeam(teamId, request);
    }
}
