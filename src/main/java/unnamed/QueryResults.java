/*
 * Wraps an AppDataStore result list as a List whose get and size read the wrapped list. Adding or
 * setting through it throws, as AbstractList does by default. It adds helpers for the first item,
 * a bulk delete and reactive delivery.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * The objects an AppDataStore query found, in the order they were stored.
 */
public class QueryResults<T extends BaseItem> extends AbstractList<T> {

    private final List<T> items;
    /** Set for results of findAllAsync: the query runs when asObservable is subscribed. */
    private final AppDataStore.Query<T> pending;

    QueryResults(List<T> items, AppDataStore.Query<T> pending) {
        this.items = items;
        this.pending = pending;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * The first object, or null when nothing was found.
     */
    public T first() {
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Removes every object found from the store.
     */
    public void deleteAll() {
        for (T item : items) {
            item.deleteFromStore();
        }
        // Cleared after the deletes, so this list no longer shows objects that were removed from
        // the store.
        items.clear();
    }

    /**
     * Emits the results once: those of findAll at once, those of findAllAsync after the query has
     * run on an io thread.
     */
    public Observable<QueryResults<T>> asObservable() {
        if (pending == null) {
            // Results already loaded are emitted as they are, without running the query again.
            return Observable.just(this);
        }
        return Observable.create(new Observable.OnSubscribe<QueryResults<T>>() {
            @Override
            public void call(Subscriber<? super QueryResults<T>> subscriber) {
                try {
                    // The query runs again on every subscription, so each subscriber gets a fresh
                    // result.
                    QueryResults<T> results = pending.findAll();
                    // Nothing is delivered if the subscriber left while the query ran.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(results);
                        subscriber.onCompleted();
                    }
                } catch (Throwable t) {
                    // A failure in the query goes to the subscriber instead of escaping on the io
                    // thread.
                    subscriber.onError(t);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
