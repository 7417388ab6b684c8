/*
 * A lazily created singleton whose private constructor feeds a one-second interval into a shared
 * subject. every(period) returns a stream that passes one tick out of each period ticks.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class Ticker {

    private static Ticker instance = null;

    Subject<Long, Long> ticks = new SerializedSubject<>(PublishSubject.<Long>create());

    public static Ticker getInstance() {
        if (instance == null) {
            instance = new Ticker();
        }
        return instance;
    }

    private Ticker() {
        Observable.interval(1000L, TimeUnit.MILLISECONDS).subscribe(ticks);
    }

    /**
     * The counter lives in each filter instance, so each returned stream counts separately. With
     * period 3, its 3rd, 6th and 9th ticks pass. Period 1 passes every tick, and period 0 throws
     * ArithmeticException on the first tick.
     */
    public Observable<Long> every(final int period) {
        return ticks.filter(new Func1<Long, Boolean>() {
            int count = 0;

            @Override
            public Boolean call(Long tick) {
                count = (count + 1) % period;
                return count == 0;
            }
        });
    }
}
