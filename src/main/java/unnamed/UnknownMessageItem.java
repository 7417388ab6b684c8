/*
 * Fallback row for messages with no registered renderer: a fixed layout with no bound content, and
 * no avatar in chat room sessions.
 */
package unnamed;

import com.netease.bluebox.R;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * 未知消息显示ViewHolder
 */
public class UnknownMessageItem extends ChatMessageItem {

    @Override
    protected int getContentLayoutId() {
        return R.layout.nim_message_item_unknown;
    }

    @Override
    protected boolean isAvatarShown() {
        return message.getSessionType() != SessionTypeEnum.ChatRoom;
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void bindContent() {

    }
}
