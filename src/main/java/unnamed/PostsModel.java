/*
 * Chooses the posts endpoint: a userId of -1 fetches the current user's posts, any other value
 * that user's posts, paged by limit and offset.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.ListResponse;

import rx.Observable;

public class PostsModel {
    Observable<ListResponse<ThreadItem>> fetchPosts(int limit, int offset, int userId) {
        if (userId == -1) {
            return ApiService.getInstance().api.getMyPosts(limit, offset);
        } else {
            return ApiService.getInstance().api.getUserPosts(userId, limit, offset);
        }
    }
}
