// Stand-in for the maker's OAuth SDK (com.netease.oauth, not served): the QQ sign-in keys.
package com.netease.oauth.expose;

public class QQAuthConfig extends AuthConfig {

    private final String appKey;

    public QQAuthConfig(String appId, String appKey) {
        super(appId);
        this.appKey = appKey;
    }

    @Override
    public AuthChannel getChannel() {
        return AuthChannel.QQ;
    }
}
