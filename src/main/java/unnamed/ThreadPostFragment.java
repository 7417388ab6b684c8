/*
 * A view component with no layout of its own that opens the thread editor. refresh notifies
 * listeners with the static pageIndex and then asks the presenter to load its configuration.
 * onConfigLoaded and showConfig are the view-side callbacks for that work: the first sets type 2
 * on the presenter, and the second starts ThreadEditActivity with the values it receives.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.netease.bluebox.thread.ui.ThreadEditActivity;

import java.util.ArrayList;

public class ThreadPostFragment extends ViewComponent implements ThreadEditContract.ContractView {
    private ThreadEditContract.Presenter presenter;
    private View rootView;

    private MessageCallback errorHandler;
    /**
     * Static, so every instance shares it; refresh passes it to notifyListeners.
     */
    public static int pageIndex = 0;


    @Override
    public void setPresenter(ThreadEditContract.Presenter presenter) {
        addListener((ThreadEditContract.Presenter) presenter);
    }

    public void refresh() {
        // Without a presenter, refresh does nothing at all, not even notifying listeners.
        if (presenter != null) {
            notifyListeners(pageIndex, null);
            presenter.loadConfig();
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void release() {

    }

    @Override
    public MessageCallback getErrorHandler() {
        // Created lazily once initViews has stored a root view, then reused. Before that it
        // returns null.
        if (errorHandler == null && rootView != null) {
            errorHandler = new ActivityErrorReporter((Activity) rootView.getContext(), true);
        }
        return errorHandler;
    }


    @Override
    public void onConfigLoaded() {
        presenter.setType(2);
    }

    @Override
    public void showConfig(int type, int sourceId, ArrayList<Integer> topics, int teamId) {

        if (rootView != null && rootView.getContext() != null) {
            // Requires the root view's context to be an Activity.
            ThreadEditActivity.startNewThread((Activity) rootView.getContext(), type, sourceId, topics, teamId, true);
        }
    }


    public void addListener(ThreadEditContract.Presenter listener) {
        this.presenter = listener;
    }
}
