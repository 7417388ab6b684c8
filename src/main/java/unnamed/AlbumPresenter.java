/*
 * Callback through which album requests hand a failure back to the screen.
 */
package unnamed;

/**
 * Screen-side part of the album: reports the errors of album requests to the user.
 */
public interface AlbumPresenter {
    void onError(Throwable throwable);
}
