// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): the base of the receiver of Yixin's start broadcast: registers the app with its id, then
// hands the broadcast to onAfterYixinStart.
package im.yixin.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.yixin.sdk.channel.YXMessageProtocol;

public abstract class YXAPIBaseBroadcastReceiver extends BroadcastReceiver {

    protected abstract void onAfterYixinStart(YXMessageProtocol protocol);

    protected abstract String getAppId();

    @Override
    public void onReceive(Context context, Intent intent) {
        YXAPIFactory.createYXAPI(context, getAppId()).registerApp();
        onAfterYixinStart(new YXMessageProtocol(intent));
    }
}
