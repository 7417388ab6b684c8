/*
 * Pairs a view that shows dug threads, errors and a dig result code with a presenter that starts a
 * dig for a thread id.
 */
package unnamed;

import java.util.List;

public interface DigContract {
    interface DigView extends BaseView<DigPresenter> {
        void showDigs(List<ThreadItem> digs);

        /**
         * 显示挖矿异常
         */
        void showError(Throwable throwable);

        void showDigResult(int code);
    }

    interface DigPresenter extends BasePresenter {

        void startDig(int threadId);
    }
}
