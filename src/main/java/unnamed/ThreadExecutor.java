package unnamed;

import java.util.concurrent.TimeUnit;

/*
 * 线程池接口，由 {@link PayEnvironment} 调用，负责异步任务的分发调度
 */
public interface ThreadExecutor {

    /**
     * Executes a {@link Runnable}.
     * @param runnable The class that implements the {@link Runnable} interface.
     * @see Runnable
     */
    void execute(Runnable runnable);

    /**
     * Runs the runnable once after the given delay. PayEnvironment.executeDelayed uses it.
     */
    void schedule(Runnable runnable, long delay, TimeUnit timeUnit);

    /**
     * Post a response to the callback.
     */
    <V extends UseCase.ResponseValues> void post(final V response, final UseCase.Callback<V> useCaseCallback);

    <V extends UseCase.ResponseValues> void postError(final Throwable error, final UseCase.Callback<V> useCaseCallback);
}
