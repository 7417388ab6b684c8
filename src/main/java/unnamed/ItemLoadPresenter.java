/*
 * On start, loads a single value from a SimpleDataSource on the io scheduler and hands it to the
 * view's showBattle on the Android main thread. The last value is kept in data. Errors go to
 * showError, and the subscription is added to subscriptions.
 */
package unnamed;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ItemLoadPresenter<T> extends RxPresenter<BattleContract.ContractView> implements
        BattleContract.Presenter {

    private SimpleDataSource<T> source;
    private T data;

    public ItemLoadPresenter(BattleContract.ContractView battleView, SimpleDataSource<T> source) {
        super(battleView);
        this.source = source;
    }

    public void loadData() {
        Subscription subscription = source.load()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T item) {
                        // Each new value replaces the earlier one before the view shows it.
                        data = item;
                        view.showBattle(item);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(throwable);
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void onStartInternal() {
        loadData();
    }
}
