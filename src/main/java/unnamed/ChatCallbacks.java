/*
 * Implemented by the session screen and called from its chat panels to send, reload history or
 * collapse the input area.
 */
package unnamed;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * What the chat panels ask of the screen that holds a session (MessageFragment).
 */
public interface ChatCallbacks {
    /** Sends the message; false when the screen refuses it. */
    boolean sendMessage(IMMessage message);

    /** Clears the list and loads the session's history again. */
    void resetSession();

    void collapseInputPanel();
}
