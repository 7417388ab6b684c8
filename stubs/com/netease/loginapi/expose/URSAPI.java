// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): the requests whose results
// come back to a URSAPICallback.
package com.netease.loginapi.expose;

public enum URSAPI {
    SDK_INIT,
    AQUIRE_SMS_CODE,
    VERTIFY_SMS_CODE,
    LOGIN,
    AUTH_WX,
    AUTH_SINA_WEIBO,
    AUTH_QQ
}
