/*
 * A team data source that returns Rx observables for team info, paged feeds, the user's membership
 * settings, a life info record and join applications.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Observable;

public interface TeamRepository {

    Observable<ForumInfo> fetchTeamInfo(final int teamId);

    Observable<ListResponse<FeedItem>> fetchTeamFeeds(final int teamId, int start, int limit);

    Observable<Response> applyToTeam(int teamId, String desc);

    Observable<MemberRights> fetchTeamSetting(final int teamId);

    Observable<ThreadLifeInfo> fetchTeamLife(final int teamId);
}
