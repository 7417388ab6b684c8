package unnamed;

import java.util.List;

/**
 * Contract between the promotion banner view and its presenter.
 */
public interface PromotionContract {

    interface ContractView extends BaseView<Presenter> {
        void showPromotions(List<PromotionInfo> promotions);
        void showError(Throwable e);
    }

    /**
     * A paged list of promotions: each page is added to those shown, until the last one.
     */
    interface View extends BaseView<Presenter> {
        void showPromotions(List<PromotionInfo> promotions);
        void onLoadComplete();
        void showError(Throwable e);
    }

    interface Presenter extends BasePresenter {
        void refresh();
    }
}
