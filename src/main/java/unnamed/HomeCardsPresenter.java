/*
 * Loads one category's promotions ten at a time through PromotionModel on an io thread and hands
 * the results to the view on the main thread. The offset field carries the next page's position
 * between calls. refresh resets it to 0, and each unfinished response sets it from
 * meta.next.offset. Every subscription is added to the subscriptions held by RxPresenter.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Pages through the promotions of one category: each page loaded is passed to the view, and
 * onLoadComplete follows the last page.
 */
public class HomeCardsPresenter extends RxPresenter<PromotionContract.View> implements PromotionContract.Presenter {
    private PromotionModel model;
    private String category;
    private int offset = 0;

    public HomeCardsPresenter(PromotionContract.View view, PromotionModel model, String category) {
        super(view);
        view.setPresenter(this);
        this.model = model;
        this.category = category;
    }

    /**
     * Loads the first page.
     */
    public void subscribe() {
        start();
    }

    @Override
    public void onStartInternal() {
        loadData();
    }

    @Override
    public void refresh() {
        // Resetting to 0 makes the next load start again from the first page.
        offset = 0;
        loadData();
    }

    /**
     * Loads the page after the last one loaded.
     */
    public void loadData() {
        Subscription subscription = model.fetchPromotions(10, offset, category)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponse<PromotionInfo>>() {
                    @Override
                    public void call(ListResponse<PromotionInfo> response) {
                        if (response == null) {
                            return;
                        }
                        if (response.data != null) {
                            view.showPromotions(response.data);
                        }
                        // A finished response leaves offset as it was, and the view is told that
                        // loading is complete.
                        if (response.isFinish()) {
                            view.onLoadComplete();
                        } else {
                            offset = response.meta.next.offset;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors go only to the view and offset stays unchanged, so calling
                        // loadData again asks for the same page.
                        view.showError(throwable);
                    }
                });
        subscriptions.add(subscription);
    }
}
