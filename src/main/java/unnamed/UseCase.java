/*
 * Base for use cases. The caller sets the request values and the callback, then run passes the
 * stored values to executeUseCase, which reports through getCallback. Both are per-instance
 * fields, so the values last set are the ones the next run uses.
 */
package unnamed;

/**
 * 所有用例的基类。
 *
 * @param <Q> 请求值的类型
 * @param <P> 响应值的类型
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValues> {
    private Q requestValues;
    private Callback<P> callback;

    /**
     * 请求值。
     */
    public interface RequestValues {
    }

    /**
     * 响应值。
     */
    public interface ResponseValues {
    }

    /**
     * 回调。
     *
     * @param <R> 响应值类型
     */
    public interface Callback<R> {
        void onSuccess(R response);

        void onError(Throwable error);
    }

    public void setRequestValues(Q requestValues) {
        this.requestValues = requestValues;
    }

    public Callback<P> getCallback() {
        return callback;
    }

    public void setCallback(Callback<P> callback) {
        this.callback = callback;
    }

    /**
     * Package-private; PayEnvironment invokes it on an executor thread.
     */
    void run() {
        this.executeUseCase(requestValues);
    }

    protected abstract void executeUseCase(Q requestValues);
}
