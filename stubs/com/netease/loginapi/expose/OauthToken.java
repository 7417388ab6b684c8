// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): the result of a third-party
// sign-in: the sign-in token and the third party's own token object.
package com.netease.loginapi.expose;

public class OauthToken {

    private final String token;
    private final Object oauthTokenObject;

    public OauthToken(String token, Object oauthTokenObject) {
        this.token = token;
        this.oauthTokenObject = oauthTokenObject;
    }

    public String getToken() {
        return token;
    }

    public Object getOauthTokenObject() {
        return oauthTokenObject;
    }
}
