/*
 * Forwards every MessageCallback event to a listener held by a weak reference: message lookup,
 * both report kinds and onCode. Each report is tagged with the source passed to the constructor.
 * If the listener was null or has been collected, every event is dropped.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class WeakErrorForwarder extends ErrorReporter {

    private WeakReference<MessageCallback> listener = null;

    public WeakErrorForwarder(int source, MessageCallback l) {
        super(source);
        if (l != null) {
            listener = new WeakReference<MessageCallback>(l);
        }
    }

    @Override
    public String getMessageFor(int code) {
        // Returns null when there is no live listener.
        return (listener!=null && listener.get()!=null) ? listener.get().getMessageFor(code) : null;
    }

    @Override
    public void onCodeValue(int source, int code) {
        if (listener != null && listener.get() != null) {
            listener.get().onCodeValue(source, code);
        }
    }

    @Override
    public void onCodeMessage(int source, String message) {
        if (listener != null && listener.get() != null) {
            listener.get().onCodeMessage(source, message);
        }
    }

    @Override
    public void onCode(int source) {
        if (listener != null && listener.get() != null) {
            listener.get().onCode(source);
        }
    }
}
