// Stand-in for the app's native key holder (com.netease.gamecenter.util.JniUtils, a native library that
// can't be had): the sign-in SDK's keys are hidden in native code; nothing is decoded here, each call
// answers a placeholder.
package com.netease.gamecenter.util;

import android.content.Context;

public class JniUtils {

    public static String getURSServerPubKey(Context context) {
        return "URS_SERVER_PUBLIC_KEY_PLACEHOLDER";
    }

    public static String getURSClientPriKey(Context context) {
        return "URS_CLIENT_PRIVATE_KEY_PLACEHOLDER";
    }
}
