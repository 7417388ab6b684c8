// Stand-in for the maker's OAuth SDK (com.netease.oauth.tencent, not served): a QQ access token.
package com.netease.oauth.tencent;

public class QQOauthAccessToken {

    public String accessToken;
    public String openId;
}
