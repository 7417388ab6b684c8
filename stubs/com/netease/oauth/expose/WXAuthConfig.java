// Stand-in for the maker's OAuth SDK (com.netease.oauth, not served): the WeChat sign-in keys.
package com.netease.oauth.expose;

public class WXAuthConfig extends AuthConfig {

    private final String appSecret;

    public WXAuthConfig(String appId, String appSecret) {
        super(appId);
        this.appSecret = appSecret;
    }

    @Override
    public AuthChannel getChannel() {
        return AuthChannel.WEIXIN;
    }
}
