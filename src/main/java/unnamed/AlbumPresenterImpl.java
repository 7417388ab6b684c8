/*
 * Error side of the album screen: a failure first stops the loading indicator, then goes to an
 * ActivityErrorReporter made for the screen's activity.
 */
package unnamed;

import android.app.Activity;

import com.netease.ypw.android.business.view.LoadingView;

/**
 * Hides the album's loading view and shows the error of a failed request as a toast.
 */
public class AlbumPresenterImpl implements AlbumPresenter {
    private LoadingView loadingView;
    private ActivityErrorReporter errorReporter;

    public AlbumPresenterImpl(Activity activity, LoadingView loadingView) {
        this.loadingView = loadingView;
        this.errorReporter = new ActivityErrorReporter(activity);
    }

    @Override
    public void onError(Throwable throwable) {
        // A null loading view is allowed, and the error is still reported.
        if (loadingView != null) {
            loadingView.hide();
        }
        errorReporter.handleError(throwable);
    }
}
