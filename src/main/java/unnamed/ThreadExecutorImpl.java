/*
 * Runs use-case work on a pool of two scheduled threads and posts results through a Handler. Work
 * therefore runs off the posting thread, and callbacks return on the thread whose Looper the
 * Handler was bound to when this object was built.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * {@link ThreadExecutorImpl}是{@link ThreadExecutor}的实现。
 */

public class ThreadExecutorImpl implements ThreadExecutor {
    /**
     * new Handler() binds to the constructing thread's Looper and throws RuntimeException on a
     * thread that has none.
     */
    private final Handler handler = new Handler();
    ScheduledThreadPoolExecutor executor;

    public ThreadExecutorImpl() {
        // Two core threads: at most two use cases run at once, and the rest wait in the queue.
        executor = new ScheduledThreadPoolExecutor(2);
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        executor.schedule(runnable, delay, timeUnit);
    }

    @Override
    public <V extends UseCase.ResponseValues> void post(final V response, final UseCase.Callback<V> useCaseCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback silently drops the result.
                if (useCaseCallback != null) {
                    useCaseCallback.onSuccess(response);
                }
            }
        });
    }

    @Override
    public <V extends UseCase.ResponseValues> void postError(final Throwable error, final UseCase.Callback<V> useCaseCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (useCaseCallback != null) {
                    useCaseCallback.onError(error);
                }
            }
        });
    }
}
