/*
 * Receives result callbacks from the WX open SDK. Auth responses go to the WXAuthHandleActivity
 * parent; every other response is treated as a share result. Share results are reported to
 * ShareHelper, then announced with a "share_complete" broadcast carrying a success flag before the
 * activity finishes.
 */
package com.netease.bluebox.wxapi;

import android.content.Intent;

import com.netease.oauth.WXAuthHandleActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import unnamed.ShareError;
import unnamed.ShareHelper;
import unnamed.Logger;

public class WXEntryActivity extends WXAuthHandleActivity {

    /**
     * Incoming requests are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            // 授权登录的结果直接交给SDK中的父类方法处理
            super.onResp(baseResp);
        } else {
            // 分享结果通过广播对外通知
            boolean success = false;
            // Only ERR_OK sets success. A cancel leaves it false, and any other code is wrapped in
            // a ShareError that uses errStr for both text arguments.
            switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Logger.debug("YPW Share", "Weixin share complete");
                ShareHelper.notifyComplete();
                success = true;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Logger.debug("YPW Share", "Weixin share canceled");
                ShareHelper.notifyCancel();
                break;
            default:
                ShareError error = new ShareError(baseResp.errCode, baseResp.errStr, baseResp.errStr);
                Logger.debug("YPW Share", "Weixin share error (" + error.toString() + ")");
                ShareHelper.notifyError(error);
                break;
            }

            Intent intent = new Intent("share_complete");
            intent.putExtra("success", success);
            sendBroadcast(intent);
            finish();
        }
    }
}
