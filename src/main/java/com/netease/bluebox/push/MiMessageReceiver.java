/*
 * Handles push-service callbacks for pass-through messages, notification arrivals, notification
 * clicks and command results. Notification content is a query string that is parsed for its type
 * (ntype) and its ids. Arrivals of comment, message and credit types cancel the notification,
 * broadcast "push_message" and record a notify-id to message-id mapping. Clicks of any other type
 * open TopActivity, with a tab extra for the new-game and new-subject types. A successful register
 * command stores the registration id and submits it with the user's profile, loading the user info
 * first when nobody is logged in.
 */
package com.netease.bluebox.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.activity.TopActivity;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.data.User;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Set;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AccountManager;
import unnamed.CommonUtils;
import unnamed.GameDataManager;
import unnamed.Logger;
import unnamed.NotificationHelper;
import unnamed.PushRegistry;
import unnamed.SilentErrorReporter;

public class MiMessageReceiver extends PushMessageReceiver {

    /**
     * These fields record the latest alias, topic, accept times, result and registration id, held
     * only in this receiver instance.
     */
    private String mAlias;
    private String mRegId;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;

    /**
     * 透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Logger.info(TAG, "onReceivePassThroughMessage, " + message.toString());
        mMessage = message.getContent();
        // A topic is preferred; the alias is recorded only when the topic is empty.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    /**
     * 通知栏通知被点击（打开通知）
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Logger.info(TAG, "onNotificationMessageClicked, " + message.toString());
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        String uriData = message.getContent();
        if (!CommonUtils.isEmpty(uriData)) {
            Uri uri = Uri.parse("http://?" + uriData);
            String ntype = uri.getQueryParameter("ntype");
            int messageId = -1;
            int nid = -1;
            // A missing or non-numeric id throws and is caught, leaving -1. If message_id fails,
            // nid is never parsed and also stays -1.
            try {
                messageId = Integer.valueOf(uri.getQueryParameter("message_id"));
                nid = Integer.valueOf(uri.getQueryParameter("nid"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            TaskStackBuilder builder = TaskStackBuilder.create(AppContext.getInstance());
            // Clicks on comment, message and credit types open nothing. Every other type,
            // including a missing ntype, opens TopActivity.
            if (TYPE_COMMENT.equals(ntype)) {
                // no activity is opened for this type
            } else if (TYPE_MESSAGE.equals(ntype)) {
                // no activity is opened for this type
            } else if (TYPE_CREDIT.equals(ntype)) {
                // no activity is opened for this type
            } else {
                Intent intent;
                if (TYPE_NEW_GAME.equals(ntype)) {
                    intent = new Intent(context, TopActivity.class);
                    intent.putExtra("fragment", 1);
                } else if(TYPE_NEW_SUBJECT.equals(ntype)) {
                    intent = new Intent(context, TopActivity.class);
                    intent.putExtra("fragment", 2);
                } else {
                    intent = new Intent(context, TopActivity.class);
                }
                // getIntents marks the first intent to start a new task, which starting from the
                // application context requires.
                builder.addNextIntent(intent);

                Intent[] intents = builder.getIntents();
                AppContext.getInstance().startActivities(intents);
            }
        }
    }

    /**
     * 通知栏消息到达（推送一条通知）
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.info(TAG, "onNotificationMessageArrived, " + message.toString());
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        String content = message.getContent();
        if (!CommonUtils.isEmpty(content)) {

            Uri uri = Uri.parse("http://?" + content);
            String ntype = uri.getQueryParameter("ntype");
            int messageId = -1;
            int nid = -1;
            try {
                messageId = Integer.valueOf(uri.getQueryParameter("message_id"));
                nid = Integer.valueOf(uri.getQueryParameter("nid"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The recorded message id is -1 when parsing failed above. Recommend-type arrivals do
            // nothing, and collection-type arrivals only broadcast "push_new_subject".
            if (TYPE_COMMENT.equals(ntype)) {
                //收到评论回复
                NotificationHelper.cancelNotification(AppContext.getInstance(), message.getNotifyId());
                context.sendBroadcast(new Intent("push_message"));
                PushRegistry.getInstance().putIdMapping(message.getNotifyId(), messageId);
            } else if (TYPE_NEW_GAME.equals(ntype)) {
                // nothing to do for new game pushes
            } else if (TYPE_NEW_SUBJECT.equals(ntype)) {
                context.sendBroadcast(new Intent("push_new_subject"));
            }else if (TYPE_MESSAGE.equals(ntype)) {
                //收到其他消息
                NotificationHelper.cancelNotification(AppContext.getInstance(), message.getNotifyId());
                context.sendBroadcast(new Intent("push_message"));
                PushRegistry.getInstance().putIdMapping(message.getNotifyId(), messageId);
                // The subscription only triggers the paid-games load; its result and any error are
                // not used here.
                GameDataManager.getInstance().loadPaidGames().subscribe(new Action1<Set<Integer>>() {
                    @Override
                    public void call(Set<Integer> integers) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                    }
                });
            } else if (TYPE_CREDIT.equals(ntype)) {
                //收到新的余额/积分消息
                NotificationHelper.cancelNotification(AppContext.getInstance(), message.getNotifyId());
                context.sendBroadcast(new Intent("push_message"));
                PushRegistry.getInstance().putIdMapping(message.getNotifyId(), messageId);
            }
        }
    }

    /**
     * 命令消息的返回结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.info(TAG, "onCommandResult, " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Each argument is null when the list is missing or too short.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 means success in every command branch; any other code leaves the
            // fields unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Logger.info(TAG, "COMMAND_REGISTER SUCCESS, mRegId: " + mRegId);
                // When nobody is logged in, the user info is fetched and stored as the current
                // user first, and the registration id is submitted only if that user is non-null.
                if (AccountManager.isLoggedIn()) {

                    submitRegId();

                } else {
                    ApiService.getInstance().api.getMyUserInfo()
                            .subscribeOn(Schedulers.io())
                            .unsubscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            AccountManager.setCurrentUser(user);
                            if(user != null){
                                submitRegId();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }


    /**
     * 注册之后的返回结果
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.info(TAG, "onReceiveRegisterResult, " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }

    /**
     * Calls AccountManager.getCurrentUser().clone(), sets the registration id on the returned User
     * and sends it as a profile update; success and failure only log. The topic named after the
     * user id is subscribed right after the request is issued, without waiting for its result.
     */
    private void submitRegId() {
        if(AccountManager.isLoggedIn()){
            User cloneUser = AccountManager.getCurrentUser().clone();
            cloneUser.miPushRegId = mRegId;

            ApiService.getInstance().api.updateUserInfoRx(cloneUser)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new Action1<User>() {
                        @Override
                        public void call(User user) {
                            Logger.info(TAG, "Submit RegId sucess!");
                        }
                    },new SilentErrorReporter() {
                        @Override
                        public void onCode(int code) {
                            Logger.info(TAG, "Submit RegId failed!!!");
                        }
                    }
            );

            PushRegistry.getInstance().subscribeTopic(String.valueOf(AccountManager.getCurrentUserId()));
        }
    }

    private static final String TAG = "MiMessageReceiver";

    /**
     * These are the ntype values from the push content; the new-game type arrives as "recommend"
     * and the new-subject type as "collection".
     */
    private static final String TYPE_COMMENT = "comment";
    private static final String TYPE_CREDIT = "credit";
    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_NEW_GAME = "recommend";
    private static final String TYPE_NEW_SUBJECT = "collection";
}
