/*
 * Groups one page of messages with the total and unread counts from the reply. It is sent to
 * listeners as the payload for data type 15.
 */
package unnamed;

import com.netease.bluebox.data.GAMessage;

import java.util.List;

public class MessageListResult {
    public List<GAMessage> messages = null;
    public int total = 0;
    public int unread = 0;

    public MessageListResult(List<GAMessage> messages, int total, int unread) {
        this.messages = messages;
        this.total = total;
        this.unread = unread;
    }
}
