// Stand-in for the NetEase IM SDK (nimlib): registers observers of the in-process message store
// (see MsgService): received messages, and read receipts (never sent, as no other side exists).
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.List;

public class MsgServiceObserve {

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        MessageStore.observe(MessageStore.receiveObservers, observer, register);
    }

    public void observeMessageReceipt(Observer<List<MessageReceipt>> observer, boolean register) {
        MessageStore.observe(MessageStore.receiptObservers, observer, register);
    }
}
