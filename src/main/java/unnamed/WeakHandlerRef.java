package unnamed;

import java.lang.ref.WeakReference;

public class WeakHandlerRef {

    private final WeakReference<RequestTask> targetRef;

    public WeakHandlerRef(RequestTask target) {
        this.targetRef = new WeakReference<RequestTask>(target);
    }

    public boolean isDone() {
        RequestTask target = targetRef.get();
        return target == null || target.isDone();
    }

    public boolean isCancelled() {
        RequestTask target = targetRef.get();
        return target == null || target.isCancelled();
    }

    public boolean releaseIfDone() {
        boolean released = isCancelled() || isDone();
        if (released) {
            targetRef.clear();
        }
        return released;
    }
}
