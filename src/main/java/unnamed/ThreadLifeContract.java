/*
 * Declares the thread life view and presenter, plus ThreadLifeListener, which
 * ThreadDetailPresenterImpl implements to store a changed life and show the thread again.
 */
package unnamed;

import com.netease.bluebox.domain.model.ThreadLifeInfo;

public interface ThreadLifeContract {
    interface ThreadLifeView extends BaseView<ThreadLifePresenter> {
        MessageCallback getErrorHandler();
        void setLifeRank(int rank);
        void showLifeOptions(EventQuestion life);
        void showLife(int type, ThreadLifeInfo life, boolean notify);
    }

    interface ThreadLifePresenter extends BasePresenter {
        void loadLife();
        void setLife(ThreadLifeInfo life, boolean notify, boolean init);
        void saveLife();
    }

    interface ThreadLifeListener {
        void onLifeChanged(ThreadLifeInfo life);
    }
}
