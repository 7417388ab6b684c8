/*
 * Base for objects that fire events to registered listeners, passing itself as the event source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件产生源对象
 */
public abstract class EventSource {
    protected int mode = 0;
    protected List<ViewComponent.OnEventListener> listeners = new ArrayList<ViewComponent.OnEventListener>();

    public void addListener(ViewComponent.OnEventListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice.
        listeners.add(listener);
    }

    protected void notifyListeners(int type, Object obj) {
        // Listeners are called in the order they were added, on the calling thread.
        for (ViewComponent.OnEventListener l : listeners) {
            l.onEvent(type, this, obj);
        }
    }
}
