// Stand-in for the maker's sign-in SDK (com.netease.loginapi, not served): where the result of a sign-in
// request is delivered, on the main thread.
package com.netease.loginapi.expose;

public interface URSAPICallback {

    void onSuccess(URSAPI api, Object response, Object tag);

    void onError(URSAPI api, int type, int code, Object response, Object tag);
}
