/*
 * Defines the presenter and view interfaces for a list of GroupConfig entries, including loading
 * by type and order, refreshing from a given list, and error reporting by type.
 */
package unnamed;

import java.util.List;

public interface ThreadListContract {

    interface ThreadListPresenter extends BasePresenter {

        public void loadThreads(int type, String orderType);

        public void refreshThreads(List<GroupConfig> e);
    }

    interface ThreadListView extends BaseView<ThreadListPresenter> {

        public void showThreads(List<GroupConfig> threads);
        public void showThread(GroupConfig thread);
        public void showError(int type, Throwable e);
    }
}
