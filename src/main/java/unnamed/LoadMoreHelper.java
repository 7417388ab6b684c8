package unnamed;

/**
 * The loading/error view contract of the ypw screens (ypw view/LoadingView): tapping the error
 * calls the OnLoadListener's onLoad to load again.
 */
public interface LoadMoreHelper {

    void hide();

    void showError(String message);

    interface OnLoadListener {
        void onLoad();
    }
}
