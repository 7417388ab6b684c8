/*
 * Loads a list page by page from a PageSource and keeps the merged, de-duplicated result for the
 * view. Each loadNextPage call fetches pageSize items at the current offset on the io scheduler
 * and handles the response on the main thread. There it advances the offset from the response
 * metadata, appends unseen items and calls showList with the whole accumulated list. refresh
 * resets the offset to 0 so that the next response replaces the list, and onStartInternal starts
 * the first load.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PagedPresenter<T extends DataProvider> extends RxPresenter<ListContract.ContractView<T>>
    implements ListContract.Presenter<T> {

  /**
   * This is the offset of the next page to fetch; a value of 0 makes the next response act as a
   * first page that replaces the stored items.
   */
  private int offset = 0;
  private int pageSize = 20;
  private PageSource<T> pageSource;
  private List<T> items;
  /**
   * Keyed by each item's getData() value, so items already received can be skipped.
   */
  private Map<Object, T> itemMap;

  public PagedPresenter(ListContract.ContractView<T> view, PageSource<T> pageSource) {
    super(view);
    this.pageSource = pageSource;
    items = new ArrayList<>();
    itemMap = new HashMap<>();
  }

  public void loadNextPage() {
    // The subscription is added to the inherited subscriptions collection.
    Subscription subscription = pageSource.fetchPage(pageSize, offset)
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<ListResponse<T>>() {
          @Override
          public void call(ListResponse<T> returnData) {
            if (returnData != null) {
              // Clearing waits for the response, so after refresh the old items stay on screen
              // until the first page arrives.
              if (offset == 0) {
                items.clear();
                itemMap.clear();
              }
              // On a finished response the offset is not advanced and the view's showLoading is
              // called; otherwise the next offset comes from meta.next.offset.
              if (returnData.isFinish()) {
                view.showLoading();
              } else {
                offset = returnData.meta.next.offset;
              }

              // 按 key 去重
              for (T item : returnData.data) {
                // Items whose key was already seen, on this page or an earlier one, are dropped:
                // if a page repeats key 7 from the previous page, only the first copy stays.
                if (itemMap.get(item.getData()) == null) {
                  items.add(item);
                  itemMap.put(item.getData(), item);
                }
              }
            }
            // This runs even for a null response, which resends the current list unchanged.
            view.showList(items);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable e) {
            // Errors leave the offset and items untouched, so a later call asks for the same page
            // again.
            view.showError(e);
          }
        });
    subscriptions.add(subscription);
  }

  public void refresh() {
    offset = 0;
    loadNextPage();
  }

  @Override
  public void onStartInternal() {
    loadNextPage();
  }
}
