package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class CountingIdlingResource implements Checkable {
    private final String name;
    private final AtomicInteger counter = new AtomicInteger(0);
    private volatile Listener callback;

    /**
     * Create a new resource
     *
     * @param name The name of the new resource
     */
    public CountingIdlingResource(final String name) {
        this.name = Preconditions2.checkNotNull(name);
    }

    @Override
    public boolean isReady() {
        // Ready means no task is in flight.
        return counter.get() == 0;
    }

    /**
     * Increments the count of in-flight transactions to the resource being monitored.
     */
    public void increment() {
        counter.getAndIncrement();
    }

    /**
     * Decrements the count of in-flight transactions to the resource being monitored.
     * <p>
     * If this operation results in the counter falling below 0 - an exception is raised.
     *
     * @throws IllegalArgumentException if the counter is below 0.
     */
    public void decrement() {
        int counterVal = counter.decrementAndGet();
        // Only a decrement that lands exactly on zero notifies.
        if (counterVal == 0) {
            // we've gone from non-zero to zero. That means we're idle now! Tell callback.
            if (null != callback) {
                callback.onComplete();
            }
        }

        // The counter has already been decremented when this throws, so it stays negative.
        if (counterVal < 0) {
            throw new IllegalArgumentException("Counter has been corrupted!");
        }
    }
}
