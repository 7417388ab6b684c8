/*
 * Declares one reactive fetch that yields a list response of thread items.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Observable;

public interface PostListService {

    Observable<ListResponse<ThreadItem>> fetchPosts();
}
