/*
 * Fetches promotions for one category and passes them to its view. Start and refresh both request
 * the first 10 items at offset 0, so each load replaces what was shown rather than paging. The
 * request runs on the io scheduler, results are delivered on the main thread, and errors go to
 * showError.
 */
package unnamed;

import com.netease.bluebox.api.ListResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PromotionPresenter extends RxPresenter<PromotionContract.ContractView> implements PromotionContract.Presenter {
    private PromotionModel model;
    /**
     * Passed as the types filter of every promotions request.
     */
    private String category;

    public PromotionPresenter(PromotionContract.ContractView view, PromotionModel model, String category) {
        super(view);
        view.setPresenter(this);
        this.model = model;
        this.category = category;
    }

    @Override
    public void refresh() {
        loadPromotions();
    }

    @Override
    public void onStartInternal() {
        loadPromotions();
    }



    private void loadPromotions() {
        Subscription subscription = model.fetchPromotions(10, 0, category)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<ListResponse<PromotionInfo>>() {
                            @Override
                            public void call(ListResponse<PromotionInfo> promotionResponse) {
                                handleResponse(promotionResponse);
                            }

                            public void handleResponse(ListResponse<PromotionInfo> promotionResponse) {
                                // A null response or null data leaves the view untouched and
                                // reports no error; an empty list is still passed on.
                                if (promotionResponse != null && promotionResponse.data != null) {
                                    view.showPromotions(promotionResponse.data);
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }

                            public void handleError(Throwable throwable) {
                                view.showError(throwable);
                            }
                        }
                );
        // Kept in the base class's subscriptions collection alongside earlier loads.
        subscriptions.add(subscription);
    }
}
