/*
 * Broadcasts a bare event to registered listeners, and can also expose it as an RxJava Observable
 * that emits once per dispatch. Each subscription to that Observable registers its own listener.
 * dispatch loops over a copy of the list, so listeners may register or unregister while it runs.
 */
package unnamed;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public class SubscriptionGroup {
    private ArrayList<Listener> callbacks = new ArrayList<Listener>();

    public void register(Listener callback) {
        callbacks.add(callback);
    }

    public void unregister(Listener callback) {
        callbacks.remove(callback);
    }

    public void dispatch() {
        for (Listener listener : new ArrayList<Listener>(callbacks)) {
            listener.onEvent();
        }
    }

    /**
     * The count includes listeners whose subscribers have unsubscribed but that no dispatch has
     * removed yet.
     */
    public int count() {
        return callbacks.size();
    }

    public Observable<Void> asObservable() {
        // The Observable never completes on its own; subscribers stop only by unsubscribing.
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                Listener listener = new Listener() {
                    @Override
                    public void onEvent() {
                        // Unsubscribed listeners are removed lazily, on the next dispatch.
                        // dispatch iterates over a copy of the list, so removing
                        // them here does not disturb the loop.
                        if (subscriber.isUnsubscribed()) {
                            unregister(this);
                        } else {
                            // A Void value can only be null, so each emission signals the event
                            // without carrying data.
                            subscriber.onNext(null);
                        }
                    }

                };
                register(listener);
            }
        });
    }

    public interface Listener {
        void onEvent();
    }
}
