/*
 * Chat screen fragment that wires a message list panel and an input panel to one IM session.
 * onCreateView inflates the root view. onActivityCreated then reads the session from the fragment
 * arguments, creates both panels on that root or reloads them, and registers the receive and
 * receipt observers. While resumed, the session is set as the SDK's chatting account; pause clears
 * it and destroy unregisters the observers. Incoming messages go to the list, any receipt
 * refreshes the whole list, and sending is gated by the overridable canSendMessage.
 */
package com.netease.bluebox.im;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.bluebox.R;
import com.netease.bluebox.im.actions.BaseAction;
import com.netease.bluebox.im.actions.ImageAction;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面基类
 * <p/>
 * 可以继承此类，完成聊天界面功能
 * <p/>
 */
public class MessageFragment extends Fragment implements unnamed.ChatCallbacks{

    // 聊天对象帐号（单聊以对方帐号为ID，群聊以群ID为ID）
    protected String account;

    // 聊天类型：单聊或群聊
    protected SessionTypeEnum sessionType;

    // 消息列表
    protected unnamed.MessageListPanel messageList;

    // 消息收发控件组
    protected unnamed.InputPanel inputPanel;

    // 根视图
    private View rootView;

    // 聊天其他配置，如背景、按钮行为等
    private SessionCustomization customization;

    /**
     * Read from the "enable_input" argument with true as default, and passed to the input panel
     * only when it is first created.
     */
    private boolean inputEnabled = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.nim_message_fragment, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the chatting account while the screen is not visible; onResume sets it back to
        // this session.
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
        inputPanel.onPause();
        messageList.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        messageList.onResume();
        NIMClient.getService(MsgService.class).setChattingAccount(account, sessionType);
        // While this activity is in front, the hardware volume keys adjust the voice-call stream
        // rather than the default one.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messageList.onDestroy();
        // Unregisters with the same observer instances that setupSession registered, so the SDK
        // stops calling into this destroyed fragment.
        observeMessages(false);
    }

    // 根据参数设置会话
    private void setupSession() {
        // 聊天对象
        account = getArguments().getString("account");
        // 聊天类型
        sessionType = (SessionTypeEnum) getArguments().getSerializable("type");
        // The anchor message, if any, is handed to the list panel, which decides where loading
        // starts.
        IMMessage anchor = (IMMessage) getArguments().getSerializable("anchor");
        inputEnabled = getArguments().getBoolean("enable_input", true);

        // customization must be assigned before createActions runs below, or its extra actions
        // would be missed.
        customization = (SessionCustomization) getArguments().getSerializable("customization");
        // The fragment passes itself as the ChatCallbacks, so the panels call back into
        // sendMessage, resetSession and collapseInputPanel.
        unnamed.SessionParams params = new unnamed.SessionParams(getActivity(), account, sessionType, this);

        // A first call builds the panels on rootView, which onCreateView has set by then; later
        // calls only reload them with the new parameters.
        if (messageList == null){
            messageList = new unnamed.MessageListPanel(params, rootView, anchor, false, false);
        }
        else {
            messageList.reload(params, anchor);
        }

        if (inputPanel == null){
            inputPanel = new unnamed.InputPanel(params, rootView, createActions(), inputEnabled, false);
            inputPanel.setCustomization(customization);
        }
        else {
            // On reload the action list is not rebuilt, so actions from a changed customization
            // are not added to an existing input panel.
            inputPanel.reload(params, customization);
        }

        // observe messages
        observeMessages(true);

        // set background
        if (customization != null) {
            // Only applied when a customization was passed; otherwise the layout's own background
            // stays.
            messageList.setChattingBackground(customization.backgroundUri, customization.backgroundColor);
        }
    }

    /**
     * Always true here; subclasses can override it to reject a message, and sendMessage then
     * returns false without sending.
     */
    protected boolean canSendMessage(IMMessage message) {
        return true;
    }

    private void observeMessages(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeReceiveMessage(messageObserver, register);
        service.observeMessageReceipt(receiptObserver, register);
    }

    /**
     * 消息接收观察者
     */
    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> messages) {
            // Empty or null batches are dropped so the list panel only sees real messages.
            if (messages == null || messages.isEmpty()) {
                return;
            }
            messageList.onIncomingMessage(messages);
        }
    };

    /**
     * 消息状态变化观察者
     */
    private Observer<List<MessageReceipt>> receiptObserver = new Observer<List<MessageReceipt>>() {
        @Override
        public void onEvent(List<MessageReceipt> messageReceipts) {
            // The receipt list is not inspected; each receipt event redraws the whole message
            // list.
            refreshMessages();
        }
    };

    @Override
    public boolean sendMessage(IMMessage message) {
        if (!canSendMessage(message)) {
            return false;
        } else {
            // send message to server
            NIMClient.getService(MsgService.class).sendMessage(message, false);

            // The message is added to the list right after the send call, without waiting for any
            // send result.
            messageList.onMsgSend(message);
            return true;
        }
    }

    @Override
    public void resetSession() {
        // Clears the list first so that loadMessages starts from an empty list rather than
        // appending to the old messages.
        messageList.clearMessageList();
        messageList.loadMessages();
    }

    @Override
    public void collapseInputPanel() {
        inputPanel.collapse(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the input panel first, then the list panel; each handles its own request
        // codes.
        inputPanel.onActivityResult(requestCode, resultCode, data);
        messageList.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ****************************** 扩展 (各类型定制化） ***************************
     */

    protected List<BaseAction> createActions() {
        List<BaseAction> actions = new ArrayList<>();
        // The image action always comes first, followed by any actions from the customization in
        // their given order.
        actions.add(new ImageAction());

        if (customization != null && customization.actions != null) {
            actions.addAll(customization.actions);
        }

        return actions;
    }

    public void refreshMessages() {
        messageList.refreshMessageList();
    }
}
