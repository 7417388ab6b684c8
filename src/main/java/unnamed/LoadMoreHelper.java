/*
 * Marker interface that adds a reload callback type to the ErrorView contract and declares no
 * methods of its own.
 */
package unnamed;

/**
 * The ypw screens' loading/error view contract (ypw view/LoadingView): the same contract as
 * ErrorView, so its errors go through WeakViewErrorReporter too; tapping the error calls the
 * OnLoadListener's onLoad to load again.
 */
public interface LoadMoreHelper extends ErrorView {

    interface OnLoadListener {
        void onLoad();
    }
}
