package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.chatroom.b.b;
import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * 聊天室消息体
 */
public interface ChatRoomMessage extends IMMessage {

    /**
     * 获取聊天室消息扩展内容
     */
    public ChatRoomMessageExtension getChatRoomMessageExtension();

    /**
     * 获取聊天室消息配置
     */
    public b getChatRoomConfig();

    /**
     * 设置聊天室消息配置
     */
    public void setChatRoomConfig(b chatRoomConfig);
}
