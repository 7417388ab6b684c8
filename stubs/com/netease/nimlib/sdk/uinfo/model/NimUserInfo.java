// Stand-in for the NetEase IM SDK (nimlib): the IM profile of an account.
package com.netease.nimlib.sdk.uinfo.model;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

import java.util.Map;

public interface NimUserInfo extends UserInfoProvider.UserInfo {
    /** The profile's extension fields (may be empty, never null). */
    Map<String, Object> getExtensionMap();
}
