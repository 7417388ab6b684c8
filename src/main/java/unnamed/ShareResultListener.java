/*
 * Reports how a share ended: completed, cancelled, or failed with ShareError.
 */
package unnamed;

public interface ShareResultListener {
    void onComplete();
    void onCancel();
    void onError(ShareError error);
}
