/*
 * View component whose release clears every Rx subscription collected in its shared
 * CompositeSubscription.
 */
package unnamed;

import rx.subscriptions.CompositeSubscription;

public abstract class RxViewComponent extends ViewComponent {
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void release() {
        // clear unsubscribes all current entries but leaves the composite usable, so subscriptions
        // added after release still work.
        subscriptions.clear();
    }
}
