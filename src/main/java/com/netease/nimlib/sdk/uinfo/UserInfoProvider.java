package com.netease.nimlib.sdk.uinfo;

import android.graphics.Bitmap;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * Supplies account names, avatars and team icons for message notifications; implementations are
 * called with accounts from incoming messages.
 */
public interface UserInfoProvider {

    /**
     * 获取默认用户头像资源 ID
     *
     * @return 用户头像资源 ID
     */
    public int getDefaultIconResId();

    /**
     * 获取用户的 UserInfo
     *
     * @param account 用户账号
     * @return UserInfo 用户信息
     */
    public UserInfo getUserInfo(String account);

    /**
     * 获取跟我相关的用户昵称
     *
     * @param account     消息发送者的帐号
     * @param teamId      若是群消息，该字段为群id；否则为null
     * @param sessionType 会话类型
     * @return 用户昵称
     */
    public String getDisplayNameForMessageNotifier(String account, String teamId, SessionTypeEnum sessionType);

    /**
     * 获取跟我相关的用户头像
     *
     * @param account 用户账号
     * @return 用户头像Bitmap
     */
    public Bitmap getAvatarForMessageNotifier(String account);

    /**
     * 获取群组头像
     *
     * @param tid 群ID
     * @return 群头像
     */
    public Bitmap getTeamIcon(String tid);


    /**
     * Extends Serializable, so implementations can be serialized as a whole and every field they
     * hold must be serializable too.
     */
    public interface UserInfo extends Serializable {
        /**
         * 返回用户 account 字段
         */
        public String getAccount();

        /**
         * 返回用户 name 字段
         */
        public String getName();

        /**
         * 返回用户 avatar 字段
         */
        public String getAvatar();
    }
}
