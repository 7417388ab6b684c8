/*
 * Declares the thread-creation settings view and its presenter: the presenter loads settings and
 * records a type, and the view shows them.
 */
package unnamed;

import java.util.ArrayList;

public interface ThreadEditContract {
    interface Presenter extends BasePresenter {
        void loadConfig();
        void setType(int type);
    }

    interface ContractView extends BaseView<Presenter> {
        MessageCallback getErrorHandler();
        void onConfigLoaded();
        void showConfig(int groupId, int selectedType, ArrayList<Integer> lifespans, int defLife);
    }
}
