/*
 * Plugin hooks for the chat room: they pass the Context to d_2.a.a, map ChatRoomService to
 * implementation class a, and register ChatRoomInteract in a static field. They also turn
 * notification-type message JSON into chat-room attachment objects.
 */
package com.netease.nimlib.chatroom.plugin;

import android.content.Context;

import com.netease.nimlib.chatroom.d_2;
import com.netease.nimlib.chatroom.e.a;
import com.netease.nimlib.h.i;
import com.netease.nimlib.l.a.b;
import com.netease.nimlib.l.a_2;
import com.netease.nimlib.r.e;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomPartClearAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomQueueChangeAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomRoomMemberInAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteAddAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomTempMuteRemoveAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Plugin implements a_2 {

    @Override
    public final void a(Context context) {
        d_2.a.a.a(context);
    }

    @Override
    public final void b(Context context) {
        // The no-argument call runs before the context is handed over again.
        d_2.a.a.a();
        d_2.a.a.a(context);
    }

    @Override
    public final Map<Class<? extends com.netease.nimlib.b.d.a_2>, com.netease.nimlib.b.b.a_2> b() {
        // Adds no entries here and returns null rather than an empty map.
        return null;
    }

    @Override
    public final Map<Class<?>, Class<? extends i>> a() {
        // The capacity of 1 fits the single service-to-implementation entry.
        Map<Class<?>, Class<? extends i>> map = new HashMap<>(1);
        map.put(ChatRoomService.class, a.class);
        return map;
    }

    @Override
    public final void c() {
        // This sets a static field, so every call replaces whatever class was set before.
        b.a_4 = ChatRoomInteract.class;
        com.netease.nimlib.i.a_2.u("PluginInteractManager add ChatRoomInteract");
    }

    @Override
    public final MsgAttachment a(int msgType, JSONObject object) {
        NotificationAttachment msgAttachment = null;
        // Any message type other than notification returns null without reading the JSON.
        if (msgType == MsgTypeEnum.notification.getValue()) {
            try {
                // The "id" value picks the notification type; for example, the value of
                // ChatRoomMemberIn yields a ChatRoomRoomMemberInAttachment.
                NotificationType type = NotificationType.typeOfValue(e.a(object, "id"));
                // Types not listed leave the attachment null, so null is returned; a null type
                // would throw in the switch and end in the catch.
                switch (type) {
                    case CHATROOM_QUEUE_BATCH_CHANGE:
                        msgAttachment = new ChatRoomPartClearAttachment();
                        break;
                    case ChatRoomMemberIn:
                        msgAttachment = new ChatRoomRoomMemberInAttachment();
                        break;
                    case ChatRoomMemberExit:
                    case ChatRoomMemberBlackAdd:
                    case ChatRoomMemberBlackRemove:
                    case ChatRoomMemberMuteAdd:
                    case ChatRoomMemberMuteRemove:
                    case ChatRoomManagerAdd:
                    case ChatRoomManagerRemove:
                    case ChatRoomCommonAdd:
                    case ChatRoomCommonRemove:
                    case ChatRoomClose:
                    case ChatRoomInfoUpdated:
                    case ChatRoomMemberKicked:
                    case ChatRoomMyRoomRoleUpdated:
                    case ChatRoomRoomMuted:
                    case ChatRoomRoomDeMuted:
                        // Fifteen event types share this class and differ only by the type set
                        // below.
                        msgAttachment = new ChatRoomNotificationAttachment();
                        break;
                    case ChatRoomQueueChange:
                        msgAttachment = new ChatRoomQueueChangeAttachment();
                        break;
                    case ChatRoomMemberTempMuteAdd:
                        msgAttachment = new ChatRoomTempMuteAddAttachment();
                        break;
                    case ChatRoomMemberTempMuteRemove:
                        msgAttachment = new ChatRoomTempMuteRemoveAttachment();
                        break;
                }
                if (msgAttachment != null) {
                    // The type is set before parse, which reads the "data" object; a missing
                    // "data" throws and is caught below.
                    msgAttachment.setType(type);
                    msgAttachment.parse(object.getJSONObject("data"));
                }
            } catch (Exception e) {
                // An attachment created before a parse failure is still returned, with only its
                // type set.
                com.netease.nimlib.i.a_2.c("Attach", "parse attachment error: " + e);
            }
        }
        return msgAttachment;
    }
}
