/*
 * Runs use cases on a ThreadExecutor and delivers their results through it. execute and
 * executeDelayed set the request values, wrap the callback and raise the global idle counter. The
 * executor then runs the use case and lowers the counter once run returns. The wrapper sends
 * results through notifyResponse and notifyError to the executor's post methods. A use case's
 * request values and callback are overwritten on each call, so reusing one instance before its
 * earlier run finishes makes the runs share them.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public class PayEnvironment {
    private final ThreadExecutor executor;
    private static PayEnvironment instance;
    /*
     * {@link CallbackWrapper} 是 {@link UseCase.Callback} 的包装，将结果交给 {@link PayEnvironment} 分发。
     */
    static final class CallbackWrapper<V extends UseCase.ResponseValues> implements UseCase.Callback<V>{
        private final UseCase.Callback<V> callback;
        private final PayEnvironment scheduler;
        public CallbackWrapper(UseCase.Callback<V> callback, PayEnvironment scheduler) {
            this.callback = callback;
            this.scheduler = scheduler;
        }

        @Override
        public void onSuccess(V response) {
            scheduler.notifyResponse(response, callback);
        }

        @Override
        public void onError(Throwable error) {
            scheduler.notifyError(error, callback);
        }
    }

    public PayEnvironment(ThreadExecutor executor){
        this.executor = executor;
    }

    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValues> void execute(final UseCase<T, R> useCase, T values, UseCase.Callback<R> callback) {
        useCase.setRequestValues(values);
        // The wrapper routes both outcomes through the executor's post and postError instead of
        // calling the caller's callback directly.
        useCase.setCallback(new CallbackWrapper<>(callback, this));
        // Incremented before submission, so the counter is already non-zero while the task waits
        // in the queue.
        IdlingManager.increment();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                useCase.run();
                // Decrementing only while non-zero keeps decrement from reaching its
                // negative-count exception; the count drops when run returns, which can be before
                // asynchronous callbacks inside the use case fire.
                if (!IdlingManager.getIdlingResource().isReady()) {
                    IdlingManager.decrement();
                }
            }
        });
    }

    /**
     * Same sequence as execute, but the run starts after the given delay; the counter stays raised
     * for the whole wait.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValues> void executeDelayed(long delay, TimeUnit timeUnit, final UseCase<T, R> useCase, T values,
                                                                                                   UseCase.Callback<R> callback) {
        useCase.setRequestValues(values);
        useCase.setCallback(new CallbackWrapper<>(callback, this));
        IdlingManager.increment();
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                useCase.run();
                if (!IdlingManager.getIdlingResource().isReady()) {
                    IdlingManager.decrement();
                }
            }
        }, delay, timeUnit);
    }

    public <V extends UseCase.ResponseValues> void notifyResponse(final V response, final UseCase.Callback<V> callback) {
        executor.post(response, callback);
    }

    private <V extends UseCase.ResponseValues> void notifyError(final Throwable error, final UseCase.Callback<V> callback) {
        executor.postError(error, callback);
    }

    /**
     * The instance is created lazily on the first call; ThreadExecutorImpl binds its Handler to
     * that calling thread's Looper, so that thread receives every result.
     */
    public static PayEnvironment getInstance() {
        if (instance == null) {
            instance = new PayEnvironment(new ThreadExecutorImpl());
        }
        return instance;
    }
}
