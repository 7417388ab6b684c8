// Stand-in for the maker's OAuth SDK (com.netease.oauth, not served): the app keys of one third-party
// sign-in channel.
package com.netease.oauth.expose;

public abstract class AuthConfig {

    public enum AuthChannel {
        WEIXIN,
        SINAWEIBO,
        QQ
    }

    private final String appId;

    protected AuthConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public abstract AuthChannel getChannel();
}
