/*
 * Sends the current user's overall game score as a score card into the open chat session when the
 * action is tapped. The score loads on an IO thread, and a null result stops the chain after a
 * toast. A non-null result is paired with a User copied field by field from the logged-in account
 * into a GameCardData. On the main thread the card is wrapped in a BBoxOverallScoreAttachment and
 * in a chat-room or ordinary custom message according to the session type, then passed to the
 * container callback. Failures are routed to an ActivityErrorReporter.
 */
package com.netease.bluebox.im.actions;

import com.netease.bluebox.R;
import com.netease.bluebox.data.User;
import com.netease.bluebox.im.CustomMessage.BBoxOverallScoreAttachment;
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

public class ScoreCardAction extends BaseAction {

    public ScoreCardAction() {
        // Hands BaseAction the label and a record icon tinted with the secondary icon colour.
        super(VectorDrawableUtils.getTintedVector(R.drawable.icon_90_record, R.color.ColorIconSecondary), "发送战绩");
    }

    @Override
    public void onClick() {
        AccountLoginManager.getInstance().getRoleData().loadOverallScore()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .filter(new Func1<OverallGameScore, Boolean>() {
                    @Override
                    public Boolean call(OverallGameScore overallGameScore) {
                        // Without a bound role the score is null, so the toast is shown and the
                        // item is filtered out. The subscriber then receives nothing and no
                        // message is sent.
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
                        // Copies the same eight profile fields as the invite action into a fresh
                        // User, so both card types carry identical sender data.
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
                        data.score = score;
                        return data;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GameCardData>() {
                    @Override
                    public void call(GameCardData data) {
                        // The only difference from the invite flow is the attachment type and the
                        // preview text "[战绩]".
                        BBoxOverallScoreAttachment attachment = new BBoxOverallScoreAttachment();
                        attachment.data = data;
                        IMMessage message;
                        // Chat rooms are addressed with ChatRoomMessageBuilder using only the
                        // target id. Every other session type goes through MessageBuilder with the
                        // session type and a text content.
                        if (getContainer() == null || getContainer().sessionType != SessionTypeEnum.ChatRoom) {
                            message = MessageBuilder.createCustomMessage(getAccount(), getSessionType(), "[战绩]", attachment);
                        } else {
                            message = ChatRoomMessageBuilder.createChatRoomCustomMessage(getAccount(), attachment);
                        }
                        getContainer().callback.sendMessage(message); // 发送消息
                    }
                }, new ActivityErrorReporter(getActivity()));
    }
}
