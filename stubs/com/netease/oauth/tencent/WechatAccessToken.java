// Stand-in for the maker's OAuth SDK (com.netease.oauth.tencent, not served): a WeChat access token.
package com.netease.oauth.tencent;

public class WechatAccessToken {

    public String accessToken;
    public String openId;
}
