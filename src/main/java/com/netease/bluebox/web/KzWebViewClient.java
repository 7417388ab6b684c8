package com.netease.bluebox.web;

import android.support.v4.util.ArrayMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.bluebox.activity.BaseActivity;

import unnamed.AccountManager;
import unnamed.DeepLinkHandler;

public class KzWebViewClient extends WebViewClient {
    private BaseActivity mActivity;

    public KzWebViewClient(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!DeepLinkHandler.open(mActivity, url)) {
            ArrayMap<String, String> extraHeaders = new ArrayMap<>();
            extraHeaders.put("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value());
            view.loadUrl(url, extraHeaders);
        }
        return true;
    }
}
