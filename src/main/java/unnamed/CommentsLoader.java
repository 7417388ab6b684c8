/*
 * Starting the presenter triggers load, and refresh is the same call. Each load asks the source
 * for offset 0 and, on the main thread, replaces the kept items with the result and passes the
 * view a copy. Any error goes to showError.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Loads the first page (pageSize items, 20 unless set) of a list from its source and hands it to
 * the view on the main thread; a new load drops one still running. getCount is the number of
 * items of the last page loaded.
 */
public class CommentsLoader<T> extends RxPresenter<ListContract.ContractView<T>> implements ListContract.Presenter<T> {

    private final PageSource<T> source;
    private final List<T> items = new ArrayList<>();
    private int pageSize = 20;
    private Subscription subscription;

    public CommentsLoader(ListContract.ContractView<T> view, PageSource<T> source) {
        super(view);
        this.source = source;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCount() {
        return items.size();
    }

    public void load() {
        // The previous subscription is taken out of the set before the new one is added, so the
        // set holds at most one load from this loader.
        if (subscription != null) {
            subscriptions.remove(subscription);
        }
        subscription = source.fetchPage(pageSize, 0)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<T>>() {
                    @Override
                    public void call(ListResponse<T> response) {
                        items.clear();
                        // A null response or null data yields an empty list rather than an error.
                        if (response != null && response.data != null) {
                            items.addAll(response.data);
                        }
                        // A copy is passed, so the view keeps a list that the next load will not
                        // clear.
                        view.showList(new ArrayList<>(items));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The items are left as they were, so getCount still reports the previous
                        // page.
                        view.showError(throwable);
                    }
                });
        subscriptions.add(subscription);
    }

    public void refresh() {
        load();
    }

    @Override
    public void onStartInternal() {
        load();
    }
}
