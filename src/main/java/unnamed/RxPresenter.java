package unnamed;

import rx.subscriptions.CompositeSubscription;

/**
 * Presenter whose subscriptions are cleared on stop; override onStartInternal to subscribe again
 * on each start.
 */
public class RxPresenter<V extends BaseView> extends ViewWrapper<V> implements BasePresenter {
    protected CompositeSubscription subscriptions = new CompositeSubscription();


    public RxPresenter(V view) {
        super(view);
    }

    @Override
    public void start() {
        onStartInternal();
    }

    public void onStartInternal() {
    }

    @Override
    public void stop() {
        unsubscribeAll();
    }

    public void unsubscribeAll() {
        subscriptions.clear();
    }
}
