package com.netease.bluebox.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.app.Activity;
import com.netease.bluebox.activity.WebActivity;

import unnamed.AccountManager;
import unnamed.DeepLinkHandler;

public class KzWebViewClient extends WebViewClient {
    private Activity mActivity;
    private boolean mNewPage = false;
    private boolean mTransparent = false;
    private KzWebJs mJs;

    public KzWebViewClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * js is told of each page that starts loading, so that it knows which page calls it.
     */
    public void setJs(KzWebJs js) {
        mJs = js;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mJs != null) {
            mJs.onPageStarted(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!DeepLinkHandler.open(mActivity, url)) {
            if (mNewPage) {
                WebActivity.startWeb(mActivity, url, mTransparent);
                return true;
            }
            ArrayMap<String, String> extraHeaders = new ArrayMap<>();
            if (isSameHost(view.getUrl(), url)) {
                extraHeaders.put("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value());
            }
            view.loadUrl(url, extraHeaders);
        }
        return true;
    }

    /**
     * With newPage set, a link that DeepLinkHandler does not take opens in a new WebActivity
     * (transparent or not) instead of loading in this WebView.
     */
    public void setNewPage(boolean newPage, boolean transparent) {
        mNewPage = newPage;
        mTransparent = transparent;
    }

    static boolean isSameHost(String current, String target) {
        if (current == null || target == null) {
            return false;
        }
        String currentHost = Uri.parse(current).getHost();
        return currentHost != null && currentHost.equalsIgnoreCase(Uri.parse(target).getHost());
    }
}
