/*
 * Implementations pair hide with showError. showRetry only passes a null message to showError, so
 * each implementation decides how an error with no message looks.
 */
package unnamed;

/**
 * A view that covers content while it loads and shows load errors (view/LoadingView,
 * view/LoadingLayout). Tapping the error calls the LoadingCallback's onRetry.
 */
public interface ErrorView {

    void hide();

    void showError(String message);

    /**
     * The error state with no text of its own; tapping it retries.
     */
    default void showRetry() {
        showError(null);
    }

    interface LoadingCallback {
        void onRetry();
    }
}
