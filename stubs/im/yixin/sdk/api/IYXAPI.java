// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): the app's handle on Yixin.
package im.yixin.sdk.api;

import android.content.Intent;

public interface IYXAPI {

    boolean registerApp();

    boolean sendRequest(BaseReq req);

    boolean isYXAppInstalled();

    /** Hands a request or answer that Yixin delivered in intent to the entry activity; false if none. */
    boolean handleIntent(Intent intent, BaseYXEntryActivity handler);
}
