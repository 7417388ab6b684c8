// Stand-in for the NetEase IM SDK (nimlib), internal: the in-process message store shared by
// MsgService and MsgServiceObserve (messages per session, unread counts, receive observers).
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MessageStore {
    static final Map<String, List<LocalMessage>> sessions = new HashMap<>();
    static final Map<String, Integer> unread = new HashMap<>();
    static final List<Observer<List<IMMessage>>> receiveObservers = new ArrayList<>();
    static final List<Observer<List<MessageReceipt>>> receiptObservers = new ArrayList<>();
    static MsgAttachmentParser parser;
    static String chattingKey;

    static String key(String sessionId, SessionTypeEnum type) {
        return type + "/" + sessionId;
    }

    static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        synchronized (MessageStore.class) {
            observers.remove(observer);
            if (register) {
                observers.add(observer);
            }
        }
    }
}
