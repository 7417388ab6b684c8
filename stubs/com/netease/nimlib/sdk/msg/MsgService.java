// Stand-in for the NetEase IM SDK (nimlib) message service. The IM server can't be had, so it
// works in process: a sent message gets status success and is stored in its session (a custom
// attachment goes through the registered parser on the way, as it would over the wire), and the
// receive observers are told; history queries answer from that store.
package com.netease.nimlib.sdk.msg;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgService {
    /** Passed to setChattingAccount when no session is on screen. */
    public static final String MSG_CHATTING_ACCOUNT_NONE = "";

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        synchronized (MessageStore.class) {
            MessageStore.parser = parser;
        }
    }

    /** The session on screen: its incoming messages don't count as unread, and its count clears. */
    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        synchronized (MessageStore.class) {
            MessageStore.chattingKey = MessageStore.key(account, sessionType);
            MessageStore.unread.remove(MessageStore.chattingKey);
        }
    }

    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        LocalMessage sent = (LocalMessage) message;
        // Marked success at once here; NIM keeps a message in sending until the server answers,
        // then reports the change to its status observers.
        sent.status = MsgStatusEnum.success;
        LocalMessage stored = sent.copy();
        if (sent.msgType == MsgTypeEnum.custom && sent.attachment != null) {
            stored.attachment = parse(sent.attachment);
        }
        stored.direct = TextUtils.equals(sent.fromAccount, AuthService.getCurrentAccount())
                ? MsgDirectionEnum.Out : MsgDirectionEnum.In;
        UserService.addKnownAccount(sent.fromAccount);
        if (sent.sessionType == SessionTypeEnum.P2P) {
            UserService.addKnownAccount(sent.sessionId);
        }

        List<Observer<List<IMMessage>>> observers;
        synchronized (MessageStore.class) {
            String key = MessageStore.key(stored.sessionId, stored.sessionType);
            List<LocalMessage> session = MessageStore.sessions.get(key);
            if (session == null) {
                session = new ArrayList<>();
                MessageStore.sessions.put(key, session);
            }
            if (resend) {
                session.remove(stored);
            }
            session.add(stored);
            if (stored.direct == MsgDirectionEnum.In && !key.equals(MessageStore.chattingKey)) {
                Integer count = MessageStore.unread.get(key);
                MessageStore.unread.put(key, count == null ? 1 : count + 1);
            }
            observers = new ArrayList<>(MessageStore.receiveObservers);
        }
        // Every send reaches these observers here, even this account's own; NIM's receive
        // observers get messages from others and from the account's other devices, not this
        // device's sends.
        for (Observer<List<IMMessage>> observer : observers) {
            List<IMMessage> received = new ArrayList<>();
            received.add(stored);
            observer.onEvent(received);
        }
        return InvocationFuture.success(null);
    }

    private static MsgAttachment parse(MsgAttachment attachment) {
        MsgAttachmentParser parser;
        synchronized (MessageStore.class) {
            parser = MessageStore.parser;
        }
        String json = attachment.toJson(true);
        if (parser == null || json == null) {
            return attachment;
        }
        return parser.parse(json);
    }

    /** Keeps the message's local extension in the stored copy. */
    public void updateIMMessage(IMMessage message) {
        synchronized (MessageStore.class) {
            List<LocalMessage> session = MessageStore.sessions.get(MessageStore.key(message.getSessionId(), message.getSessionType()));
            int i = session == null ? -1 : session.indexOf(message);
            if (i >= 0) {
                session.get(i).localExtension = message.getLocalExtension();
            }
        }
    }

    public void deleteChattingHistory(IMMessage message) {
        synchronized (MessageStore.class) {
            List<LocalMessage> session = MessageStore.sessions.get(MessageStore.key(message.getSessionId(), message.getSessionType()));
            if (session != null) {
                session.remove(message);
            }
        }
    }

    /**
     * Messages of the anchor's session older (QUERY_OLD) or newer (QUERY_NEW) than the anchor,
     * nearest first, at most limit; asc turns the result to oldest first. An anchor with time 0
     * that is not stored stands for "now".
     */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        List<LocalMessage> byTime;
        synchronized (MessageStore.class) {
            List<LocalMessage> session = MessageStore.sessions.get(MessageStore.key(anchor.getSessionId(), anchor.getSessionType()));
            byTime = session == null ? new ArrayList<LocalMessage>() : new ArrayList<>(session);
        }
        // a stable sort: messages of one time keep the order they were stored in
        Collections.sort(byTime, (a, b) -> Long.compare(a.time, b.time));
        int at = byTime.indexOf(anchor);
        List<IMMessage> result = new ArrayList<>();
        if (direction == QueryDirectionEnum.QUERY_OLD) {
            int from = at >= 0 ? at - 1 : byTime.size() - 1;
            for (int i = from; i >= 0 && result.size() < limit; i--) {
                LocalMessage m = byTime.get(i);
                if (at >= 0 || anchor.getTime() == 0 || m.time < anchor.getTime()) {
                    result.add(m);
                }
            }
        } else {
            for (int i = at >= 0 ? at + 1 : 0; i < byTime.size() && result.size() < limit; i++) {
                LocalMessage m = byTime.get(i);
                if (at >= 0 || m.time > anchor.getTime()) {
                    result.add(m);
                }
            }
        }
        boolean nearestIsNewest = direction == QueryDirectionEnum.QUERY_OLD;
        if (asc == nearestIsNewest) {
            Collections.reverse(result);
        }
        return InvocationFuture.success(result);
    }

    /** Incoming messages not yet seen, over all sessions. */
    public int getTotalUnreadCount() {
        int total = 0;
        synchronized (MessageStore.class) {
            for (Integer count : MessageStore.unread.values()) {
                total += count;
            }
        }
        return total;
    }

    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        synchronized (MessageStore.class) {
            MessageStore.unread.remove(MessageStore.key(account, sessionType));
        }
    }
}
