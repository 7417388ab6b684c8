// Stand-in for the maker's OAuth SDK (com.netease.oauth, not served): the Weibo sign-in keys.
package com.netease.oauth.expose;

public class SinaWeiboAuthConfig extends AuthConfig {

    private final String appSecret;
    private final String redirectUrl;

    public SinaWeiboAuthConfig(String appKey, String appSecret, String redirectUrl) {
        super(appKey);
        this.appSecret = appSecret;
        this.redirectUrl = redirectUrl;
    }

    @Override
    public AuthChannel getChannel() {
        return AuthChannel.SINAWEIBO;
    }
}
