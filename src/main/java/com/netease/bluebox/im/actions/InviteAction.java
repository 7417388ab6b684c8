/*
 * Sends the current user's game score as an invite card into the open chat session when the action
 * is tapped. onClick loads the overall score on an IO thread and drops a null score after showing
 * a toast. It copies the logged-in account's profile fields into a new User and wraps that user
 * with the score in a GameCardData. On the main thread the card becomes an InviteAttachment inside
 * a chat-room or ordinary custom IM message, chosen by the container's session type. The message
 * is handed to the container's callback to send, and an error from any stage goes to an
 * ActivityErrorReporter for the hosting activity.
 */
package com.netease.bluebox.im.actions;

import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.im.CustomMessage.InviteAttachment;
import com.netease.bluebox.score.bean.OverallGameScore;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import unnamed.ActivityErrorReporter;
import unnamed.AccountManager;
import unnamed.AccountLoginManager;
import unnamed.VectorDrawableUtils;
import unnamed.GameCardData;
import unnamed.ToastUtils;

public class InviteAction extends BaseAction {
    public InviteAction() {
        // Passes the button label and an icon tinted with the secondary icon colour to BaseAction.
        super(VectorDrawableUtils.getTintedVector(R.drawable.icon_90_kaihei, R.color.ColorIconSecondary), "发起开黑");
    }

    @Override
    public void onClick() {
        // The chain runs once per tap, and each tap starts a fresh score load.
        AccountLoginManager.getInstance().getRoleData().loadOverallScore()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .filter(new Func1<OverallGameScore, Boolean>() {
                    @Override
                    public Boolean call(OverallGameScore overallGameScore) {
                        // A null score is taken to mean no game role is bound. The toast is shown
                        // and filter returns false, so map and subscribe never run and nothing is
                        // sent.
                        if (overallGameScore == null) {
                            ToastUtils.show(getContainer().activity, "尚未绑定游戏角色，请绑定后再试");
                            return false;
                        }
                        return true;
                    }
                })
                .map(new Func1<OverallGameScore, GameCardData>() {
                    @Override
                    public GameCardData call(OverallGameScore score) {
                        // A new User is filled from the current account rather than using the
                        // account object itself. The card therefore carries only these eight
                        // fields: id, IM account id, avatar, user type, nickname, gender, intro
                        // and background.
                        User user = new User();
                        user.id = AccountManager.getCurrentUserId();
                        user.imAccid = AccountManager.getCurrentUser().imAccid;
                        user.avatar = AccountManager.getCurrentUser().avatar;
                        user.userType = AccountManager.getCurrentUser().userType;
                        user.nickname = AccountManager.getCurrentUser().nickname;
                        user.gender = AccountManager.getCurrentUser().gender;
                        user.intro = AccountManager.getCurrentUser().intro;
                        user.backgroud = AccountManager.getCurrentUser().backgroud;
                        GameCardData data = new GameCardData(user);
                        // The score that passed the filter is attached, so the card is never built
                        // with a null score.
                        data.score = score;
                        return data;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GameCardData>() {
                    @Override
                    public void call(GameCardData data) {
                        InviteAttachment attachment = new InviteAttachment();
                        attachment.data = data;
                        IMMessage message;
                        // Only a ChatRoom session uses ChatRoomMessageBuilder, which takes just
                        // the target id and the attachment. Any other session type uses
                        // MessageBuilder with the session type and the text "[开黑邀请]" as the
                        // message content.
                        if (getContainer() == null || getContainer().sessionType != SessionTypeEnum.ChatRoom) {
                            message = MessageBuilder.createCustomMessage(getAccount(), getSessionType(), "[开黑邀请]", attachment);
                        } else {
                            message = ChatRoomMessageBuilder.createChatRoomCustomMessage(getAccount(), attachment);
                        }
                        getContainer().callback.sendMessage(message); // 发送消息
                    }
                }, new ActivityErrorReporter(getActivity()));
    }
}
