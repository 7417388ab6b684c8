/*
 * Handles responses coming back from the YX SDK, which gets its API object through getIYXAPI. Type
 * 1 responses are share results reported to ShareHelper; type 2 responses are auth results shown
 * only as toasts. Whatever the type, the activity then sends a "share_complete" broadcast with a
 * success flag and finishes, so listeners learn of auth outcomes through the same broadcast as
 * shares.
 */
package com.netease.bluebox.yxapi;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.BaseYXEntryActivity;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.SendMessageToYX;

import unnamed.ShareError;
import unnamed.ShareHelper;
import unnamed.YixinShare;
import unnamed.Logger;

public class YXEntryActivity extends BaseYXEntryActivity {

    @Override
    protected IYXAPI getIYXAPI() {
        return YixinShare.createApi((Context) this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 分享或授权的结果通过广播对外通知
        boolean success = false;

        switch (resp.getType()) {
        case 1: { // 分享消息
            SendMessageToYX.Resp _resp = (SendMessageToYX.Resp) resp;
            // Code 0 counts as success and -2 as a cancel. Any other code becomes a ShareError
            // built from the share response's errCode and errStr.
            switch (resp.errCode) {
            case 0:
                Logger.debug("YPW Share", "Yixin share complete");
                ShareHelper.notifyComplete();
                success = true;
                break;
            case -2:
                Logger.debug("YPW Share", "Yixin share canceled");
                ShareHelper.notifyCancel();
                break;
            default:
                ShareError error = new ShareError(_resp.errCode, _resp.errStr, _resp.errStr);
                Logger.debug("YPW Share", "Yixin share error (" + error.toString() + ")");
                ShareHelper.notifyError(error);
                break;
            }
        }
            break;
        case 2: // 授权
            SendAuthToYX.Resp _resp = (SendAuthToYX.Resp) resp;

            // Only code 0 sets success, and its toast includes the returned auth code. Codes -4
            // and -2 show the same message, -1 shows another, and any other code shows nothing.
            switch (resp.errCode) {
            case 0:
                Toast.makeText(this, "\u83b7\u53d6Code\u6210\u529f\uff0ccode=" + (_resp).code,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;
            case -4:
                Toast.makeText(this, "\u7528\u6237\u62d2\u7edd", Toast.LENGTH_LONG).show();
                break;
            case -2:
                Toast.makeText(this, "\u7528\u6237\u62d2\u7edd", Toast.LENGTH_LONG).show();
                break;
            case -1:
                Toast.makeText(this, "\u5931\u8d25", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
            break;
        }

        // Reached for every response type, including types other than 1 and 2, which always send
        // success as false.
        Intent intent = new Intent("share_complete");
        intent.putExtra("success", success);
        sendBroadcast(intent);
        finish();
    }
}
