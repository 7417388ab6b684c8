/*
 * Implements FeedService for hot threads. Pages come from getHotThreads using limit and offset,
 * and the cursor argument is unused. Delete and life-info calls match FeedApi, with the id wrapped
 * in a Request under "id".
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Request;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Observable;

public class HotFeedApi implements FeedService {

    @Override
    public Observable<ListResponse<FeedItem>> loadFeeds(int limit, long cursor, int offset) {
        return ApiService.getInstance().api.getHotThreads(limit, offset);
    }

    @Override
    public Observable<Response> deleteFeed(int id) {
        Request req = new Request();
        req.addProperties("id", id);
        return ApiService.getInstance().api.deleteFeed(req);
    }

    @Override
    public Observable<ThreadLifeInfo> fetchLifeInfo(int id) {
        return ApiService.getInstance().threadSource.getLife(id);
    }
}
