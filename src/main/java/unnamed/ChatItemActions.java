/*
 * Rows reach these methods by casting the ChatPresenter they were given. A long press hands the
 * listener the pressed content view, the whole row view and the message.
 */
package unnamed;

import android.view.View;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * What a chat message row asks of its list: whether to show its time, and whom to tell about
 * clicks on the failed-send alert and long presses.
 */
public interface ChatItemActions extends ChatPresenter {
    boolean shouldShowTime(IMMessage message);

    /** May be null: the rows then bind no alert click and leave long presses alone. */
    EventListener getEventListener();

    interface EventListener {
        void onAlertClick(IMMessage message);

        void onMessageLongClick(View contentView, View itemView, IMMessage message);
    }
}
