// Stand-in for the Yixin share SDK (im.yixin.sdk, not served): makes the app's handle on Yixin. Yixin is not installed here: isYXAppInstalled() is false and
// requests are not sent; registerApp only records the app id. What the host delivers to the entry
// activity (a BaseReq or BaseResp as intent extra EXTRA_REQ / EXTRA_RESP) is handed on to it.
package im.yixin.sdk.api;

import android.content.Context;
import android.content.Intent;

public class YXAPIFactory {

    public static final String EXTRA_REQ = "yixin_req";
    public static final String EXTRA_RESP = "yixin_resp";

    private static String registeredAppId;

    public static IYXAPI createYXAPI(Context context, final String appId) {
        return new IYXAPI() {
            @Override
            public boolean registerApp() {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean sendRequest(BaseReq req) {
                return isYXAppInstalled();
            }

            @Override
            public boolean isYXAppInstalled() {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, BaseYXEntryActivity handler) {
                if (intent == null) {
                    return false;
                }
                Object resp = intent.getSerializableExtra(EXTRA_RESP);
                Object req = intent.getSerializableExtra(EXTRA_REQ);
                if (resp instanceof BaseResp) {
                    handler.onResp((BaseResp) resp);
                    return true;
                }
                if (req instanceof BaseReq) {
                    handler.onReq((BaseReq) req);
                    return true;
                }
                return false;
            }
        };
    }
}
