// Stand-in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk.auth, not served): a Weibo access
// token and the uid it belongs to.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

    private final String token;
    private final String uid;

    /**
     * The second argument is the uid here; the Weibo SDK's constructor takes expiresIn there.
     */
    public Oauth2AccessToken(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
