// Stand-in for the NetEase IM SDK (nimlib): makes chat-room messages (a custom message in a
// ChatRoom session of the stand-in's MessageBuilder).
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class ChatRoomMessageBuilder {

    public static IMMessage createChatRoomCustomMessage(String roomId, MsgAttachment attachment) {
        // Gives a plain IMMessage here; NIM's builder gives a ChatRoomMessage.
        return MessageBuilder.createCustomMessage(roomId, SessionTypeEnum.ChatRoom, null, attachment);
    }
}
