// Stand-in for the NetEase IM SDK (nimlib): makes the messages MsgService.sendMessage sends; the
// sender is the account signed in through AuthService.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class MessageBuilder {

    private static LocalMessage create(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum type, long time) {
        LocalMessage m = new LocalMessage();
        m.sessionId = sessionId;
        m.sessionType = sessionType;
        m.msgType = type;
        m.fromAccount = AuthService.getCurrentAccount();
        m.time = time;
        return m;
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        LocalMessage m = create(sessionId, sessionType, MsgTypeEnum.text, System.currentTimeMillis());
        m.content = text;
        return m;
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file) {
        LocalMessage m = create(sessionId, sessionType, MsgTypeEnum.image, System.currentTimeMillis());
        ImageAttachment attachment = new ImageAttachment();
        attachment.setPath(file.getPath());
        m.attachment = attachment;
        return m;
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum sessionType, String content, MsgAttachment attachment) {
        LocalMessage m = create(sessionId, sessionType, MsgTypeEnum.custom, System.currentTimeMillis());
        m.content = content;
        m.attachment = attachment;
        return m;
    }

    /** A message holding only a session and a time: an anchor for history queries. */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        return create(sessionId, sessionType, null, time);
    }
}
