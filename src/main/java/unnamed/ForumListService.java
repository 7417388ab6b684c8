/*
 * Supplies one page of up to limit forums starting at offset, as an Observable.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Observable;

public interface ForumListService {
    Observable<ListResponse<ForumInfo>> getForums(int limit, int offset);
}
