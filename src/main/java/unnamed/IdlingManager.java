/*
 * One process-wide counter named GLOBAL. PayEnvironment increments it before dispatching a use
 * case and decrements it after the run. Callers check whether it has reached zero through
 * getIdlingResource.
 */
package unnamed;

/*
 * 异步任务的计数机制。
 * 在 {@link PayEnvironment} 中，异步任务开始时增计数器，任务结束后减计数器。
 * 通过取得 {@link Checkable} 可检查计数器是否归零。
 */
public class IdlingManager {
    private static final CountingIdlingResource idlingResource = new CountingIdlingResource("GLOBAL");
    public static void increment() {
        idlingResource.increment();
    }

    public static void decrement() {
        idlingResource.decrement();
    }

    public static Checkable getIdlingResource() {
        return idlingResource;
    }
}
