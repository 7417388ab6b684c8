// Stand-in for the maker's OAuth SDK (com.netease.oauth.WXAuthHandleActivity, not served): the base of the
// WeChat callback activity. It hands the intent WeChat delivers to the (served) WeChat opensdk, which
// calls onReq/onResp; as no WeChat sign-in is ever started here, an auth response just closes it.
package com.netease.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.oauth.expose.AuthConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAuthHandleActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthConfig config = URSOauth.getConfig(AuthConfig.AuthChannel.WEIXIN);
        api = WXAPIFactory.createWXAPI(this, config == null ? null : config.getAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        finish();
    }
}
