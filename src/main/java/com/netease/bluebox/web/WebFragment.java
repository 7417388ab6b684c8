/*
 * Hosts a single WebView as the fragment's whole view, set up in onCreateView from the arguments
 * "url", "transparent", "newpage" and "switch_handle". A bridge object is shared between the view
 * client and page scripts, and each load sends a token header and reports the url to that bridge.
 * Lifecycle callbacks and visibility changes call the page functions KzWebviewOnPause and
 * KzWebviewOnResume around the WebView's own pause and resume. Activity results go to the bridge,
 * and the result code RESULT_WEB_REFASH also reloads the page.
 */
package com.netease.bluebox.web;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.bluebox.R;
import com.netease.bluebox.fragment.BaseFragment;
import com.netease.bluebox.activity.BaseActivity;

import unnamed.AccountManager;

public class WebFragment extends BaseFragment {

    private WebView mWebView;
    private KzWebJs mJs;
    private boolean newPage = false;
    private boolean transparent = false;
    private boolean shouldHandlePauseAndResumeWhenSwitchFragment = true; // 切换 fragment 时是否需要处理 onPause 和 onResume
    private WebChromeClient chromeClient;
    KzWebViewClient webViewClient;
    /**
     * onActivityResult treats this result code as a request to reload the current page.
     */
    public static final int RESULT_WEB_REFASH = 0x1234;

    @Override
    public String getPageName() {
        return "WebFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = null;
        if (getArguments() != null) {
            url = getArguments().getString("url", null);
            transparent = getArguments().getBoolean("transparent", false);
            newPage = getArguments().getBoolean("newpage", false);
            shouldHandlePauseAndResumeWhenSwitchFragment = getArguments().getBoolean("switch_handle", true);
        }

        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // The cast requires fragment_web to have a WebView as its root element.
        mWebView = (WebView) view;
        webViewClient = new KzWebViewClient(getActivity());
        // The same two flags are sent again each time the fragment becomes visible in
        // setUserVisibleHint.
        webViewClient.setNewPage(newPage, transparent);
        // A client given through setChromeClient is applied only here, so it must be set before
        // the view is created.
        if (chromeClient != null) {
            mWebView.setWebChromeClient(chromeClient);
        }
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // setMixedContentMode exists only from API level 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The client gets the same bridge that page scripts reach under the name "Kzweb".
        mJs = new KzWebJs(getActivity());
        webViewClient.setJs(mJs);
        mWebView.addJavascriptInterface(mJs, "Kzweb");

        // With a missing or empty url the WebView stays blank until loadUrl is called.
        if (!TextUtils.isEmpty(url)){
            android.support.v4.util.ArrayMap<String, String> header = new android.support.v4.util.ArrayMap<>();
            // The header map is built for each load, so it carries the token value current at that
            // moment.
            header.put("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value());
            mJs.setTokenUrl(url);
            mWebView.loadUrl(url, header);
        }
        if (transparent) {
            mWebView.setBackgroundColor(0); //设置webview背景透明
        }
        return view;
    }

    /**
     * Does nothing before onCreateView has run or for an empty url; otherwise it loads the same
     * way as the first load.
     */
    public void loadUrl(String url){
        if (!TextUtils.isEmpty(url) && mWebView != null) {
            android.support.v4.util.ArrayMap<String, String> header = new android.support.v4.util.ArrayMap<>();
            header.put("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value());
            mJs.setTokenUrl(url);
            mWebView.loadUrl(url, header);
        }
    }

    public void setTransparent() {
        if (mWebView != null) {
            mWebView.setBackgroundColor(0); //设置webview背景透明
        }
    }

    @Override
    public void onPause() {
        // The page hook is requested before WebView.onPause, and onResume calls it after
        // WebView.onResume, so the script call is issued while the view is active.
        mWebView.loadUrl("javascript:KzWebviewOnPause()");
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebView.loadUrl("javascript:KzWebviewOnResume()");
    }

    @Override
    public void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When "switch_handle" was false, visibility changes only reach super, and pausing is left
        // to onPause and onResume.
        if (shouldHandlePauseAndResumeWhenSwitchFragment) {
            if (!isVisibleToUser) {
                // This can run before onCreateView, so both fields are checked for null.
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:KzWebviewOnPause()");
                    mWebView.onPause();
                }
            } else {
                if (webViewClient != null) {
                    webViewClient.setNewPage(newPage, transparent);
                }
                if (mWebView != null) {
                    mWebView.onResume();
                    mWebView.loadUrl("javascript:KzWebviewOnResume()");
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Returns true when a history step consumed the back press, and false so the caller can handle
     * it, e.g. by closing the screen.
     */
    public boolean back() {
        boolean back = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            back = true;
        }
        return back;
    }

    public void setChromeClient(WebChromeClient client) {
        this.chromeClient = client;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the bridge first; a resultCode of 0x1234 then also reloads the
        // page.
        if (mJs != null) {
            mJs.onActivityResult(mWebView, requestCode, resultCode, data);
        }
        if (resultCode == RESULT_WEB_REFASH) {
            mWebView.reload();
        }
    }

}
