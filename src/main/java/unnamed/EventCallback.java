/*
 * Declares a callback receiving an event type code and variable arguments.
 */
package unnamed;

public interface EventCallback {
    void onEvent(int eventType, Object... data);
}
