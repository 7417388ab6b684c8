/*
 * Defines the presenter and view interfaces for the recommendation area, which the view receives
 * as a type code plus a list.
 */
package unnamed;

import java.util.List;

public interface RecommendContract {

    interface RecommendPresenter extends BasePresenter {
        /**
         * Set reset to true to go back to the default category, or false to reload the current
         * one.
         */
        void reload(boolean reset);
    }

    interface RecommendView extends BaseView<RecommendPresenter> {

        void showList(int type, List data);
        void showError(Throwable e);
    }

}
