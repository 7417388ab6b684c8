package unnamed;

import rx.subscriptions.CompositeSubscription;

/**
 * Presenter whose subscriptions are cleared on onStop; override onStartInternal to subscribe again
 * on each start.
 */
public class RxPresenter<V extends BaseView> extends ViewWrapper<V> implements BasePresenter {
    protected CompositeSubscription subscriptions = new CompositeSubscription();


    public RxPresenter(V view) {
        super(view);
    }

    @Override
    public void onStart() {
        onStartInternal();
    }

    public void onStartInternal() {
    }

    @Override
    public void onStop() {
        unsubscribeAll();
    }

    public void unsubscribeAll() {
        subscriptions.clear();
    }
}
