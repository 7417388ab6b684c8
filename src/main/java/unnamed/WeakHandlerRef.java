/*
 * Weak handle to an AsyncHttpRequest that does not keep the request alive; a collected request
 * reads as both done and cancelled.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpRequest;

import java.lang.ref.WeakReference;

public class WeakHandlerRef {

    private final WeakReference<AsyncHttpRequest> targetRef;

    public WeakHandlerRef(AsyncHttpRequest target) {
        this.targetRef = new WeakReference<AsyncHttpRequest>(target);
    }

    public boolean isDone() {
        AsyncHttpRequest target = targetRef.get();
        return target == null || target.isDone();
    }

    public boolean isCancelled() {
        AsyncHttpRequest target = targetRef.get();
        return target == null || target.isCancelled();
    }

    public boolean releaseIfDone() {
        // Clearing drops the reference for good, so every later check reports done.
        boolean released = isCancelled() || isDone();
        if (released) {
            targetRef.clear();
        }
        return released;
    }
}
