/*
 * Data source for feed lists: paged loading, deleting one feed, and fetching a thread's remaining
 * lifetime, each as an Rx Observable.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.domain.model.ThreadLifeInfo;

import rx.Observable;

public interface FeedService {

    Observable<ListResponse<FeedItem>> loadFeeds(int limit, long cursor, int offset);

    Observable<Response> deleteFeed(int id);

    Observable<ThreadLifeInfo> fetchLifeInfo(int id);
}
