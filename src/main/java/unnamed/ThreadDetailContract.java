/*
 * Declares the thread detail view, which shows a thread and the results of top, untop and delete,
 * plus a refresh listener and a presenter with no extra methods.
 */
package unnamed;

import com.netease.bluebox.domain.model.ThreadInfo;

public interface ThreadDetailContract {
    interface ThreadRefreshListener extends BaseView<ThreadDetailPresenter> {
        void onRefresh();
    }
    interface ThreadDetailView extends BaseView<ThreadDetailPresenter> {
        MessageCallback getErrorHandler();
        void showThread(ThreadInfo info);
        void showTopped();
        void showUntopped();
        void showDeleted();
    }

    interface ThreadDetailPresenter extends BasePresenter {}
}
