/*
 * Fetches the posts related to one thread, whose id is fixed at construction, from the shared
 * ApiService as an Observable.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;

import rx.Observable;

public class ThreadRelativesSource implements PostListService {

    int threadId;

    public ThreadRelativesSource(int id) {
        threadId = id;
    }

    @Override
    public Observable<ListResponse<ThreadItem>> fetchPosts() {
        return ApiService.getInstance().api.getThreadRelatives(threadId);
    }
}
