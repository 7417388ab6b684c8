/*
 * Callers obtain their data by subscribing to the Observable that load returns.
 */
package unnamed;

import rx.Observable;

/**
 * 一个最简单的数据源抽象，给它一个泛型，它便能给出一个这样的类型的数据。
 */
public interface SimpleDataSource<T> {
  Observable<T> load();
}
