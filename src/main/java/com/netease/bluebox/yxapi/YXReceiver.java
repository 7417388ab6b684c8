/*
 * Hooks the app into the YX SDK's base broadcast receiver by supplying the app id; the post-start
 * callback does nothing.
 */
package com.netease.bluebox.yxapi;

import im.yixin.sdk.api.YXAPIBaseBroadcastReceiver;
import im.yixin.sdk.channel.YXMessageProtocol;

public class YXReceiver extends YXAPIBaseBroadcastReceiver {
    @Override
    protected void onAfterYixinStart(YXMessageProtocol protocol)
    {
    }

    @Override
    protected String getAppId()
    {
        return "YOUR_YX_APP_ID";
    }
}
