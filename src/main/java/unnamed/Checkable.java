/*
 * Declares a readiness check and a nested listener that is called on completion.
 */
package unnamed;

public interface Checkable {
    boolean isReady();

    public interface Listener {
        void onComplete();
    }
}
