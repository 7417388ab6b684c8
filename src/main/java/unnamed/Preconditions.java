/*
 * Static guard helpers that throw when a condition fails.
 */
package unnamed;

class Preconditions {

    public static void checkTrue(boolean expectTrue, String errorMsg) {
        if (!expectTrue) {
            // Throws an Error, not an exception, so catch blocks for Exception do not stop it.
            throw new AssertionError(errorMsg);
        }
    }

    public static<T> T checkNotNull(T object, String objDescription) {
        if (object == null) {
            throw new IllegalArgumentException(objDescription+" should not be null!");
        }
        // Returns its argument so the check can wrap an assignment.
        return object;
    }
}
