/*
 * Fetches one page of list items, given a page size and a starting offset, as an Observable of
 * ListResponse.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Observable;

public interface PageSource<T> {

  public Observable<ListResponse<T>> fetchPage(int limit, int offset);

}
