package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import rx.Observable;

/**
 * The records a query on the AppDataStore found, in store order.
 */
public class QueryResults<T> extends ArrayList<T> {

    public QueryResults() {
    }

    public QueryResults(Collection<? extends T> records) {
        super(records);
    }

    /**
     * The first record, or null when nothing was found.
     */
    public T first() {
        return isEmpty() ? null : get(0);
    }

    /**
     * Emits these results once and completes.
     */
    public Observable<QueryResults<T>> asObservable() {
        return Observable.just(this);
    }
}
