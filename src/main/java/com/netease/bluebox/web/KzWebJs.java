/*
 * Lets scripts in a WebView pick an image, query deep-link hosts, read the account token and start
 * a share. chooseImg opens a picker under request code EVENT_FROM_GARRERY, and the host activity
 * must forward its result to onActivityResult, which sends the image to the page as Base64 JPEG
 * text. getYpwToken compares mTokenUrl with the page URL recorded by onPageStarted, so both must
 * be set before the page asks.
 */
package com.netease.bluebox.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.netease.bluebox.activity.BaseActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import unnamed.AccountManager;
import unnamed.CommonUtils;
import unnamed.DeepLinkHandler;
import unnamed.ImageHelper;

public class KzWebJs {
    /**
     * Request code shared by chosePic and onActivityResult; other codes are ignored.
     */
    private static final int EVENT_FROM_GARRERY = 7777;

    private Activity mActivity;
    private String mTokenUrl;
    /**
     * Written on the main thread by onPageStarted but read by getYpwToken on the JavaScript bridge
     * thread, so volatile makes the newest page visible there.
     */
    private volatile String mPageUrl;

    public KzWebJs(Activity activity) {
        mActivity = activity;
    }

    /**
     * The app loads url with the token header: the scripts of the pages on its host may read the token.
     */
    public void setTokenUrl(String url) {
        mTokenUrl = url;
    }

    /**
     * Called on the main thread as the WebView starts loading a page.
     */
    public void onPageStarted(String url) {
        mPageUrl = url;
    }

    @JavascriptInterface
    public void chooseImg() {
        chosePic();
    }

    @JavascriptInterface
    public boolean isSupportSchemeHost(String host) {
        return DeepLinkHandler.isKnownHost(host);
    }

    @JavascriptInterface
    public String getYpwToken() {
        // only a page on the host that the token header is sent to gets the token
        return KzWebViewClient.isSameHost(mTokenUrl, mPageUrl) ? AccountManager.getTokenHeader().getBase64Value() : null;
    }

    @JavascriptInterface
    public void shareThis(final String shareURL, final String thumbURL, final String title, final String content) {
        // JavaScript interface calls arrive off the main thread, so the share is moved to the main
        // thread before it touches the activity.
        Observable.just(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // the page is hosted by either BaseActivity (WebActivity, or the tabs of HallFameActivity)
                        if (mActivity instanceof BaseActivity) {
                            ((BaseActivity) mActivity).startShare(shareURL, thumbURL, title, content);
                        } else {
                            ((com.netease.ypw.android.business.activity.BaseActivity) mActivity).startShare(content, title, shareURL, thumbURL);
                        }
                    }
                });
    }

    private void chosePic() {
        ImageHelper.pickImageFromActivity(mActivity, EVENT_FROM_GARRERY);
    }

    private String afterChosePic(Intent data) {
        String ret = null;
        Uri uri = data.getData();
        if (uri != null) {
            byte[] b = CommonUtils.uriToJpegBytes(uri);
            if (b != null) {
                // NO_WRAP leaves a single line of Base64 characters, which contain no quotes or
                // line breaks, so the result can sit inside the quoted script literal below.
                ret = Base64.encodeToString(b, Base64.NO_WRAP);
            }
        }
        return ret;
    }

    public void onActivityResult(WebView view, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EVENT_FROM_GARRERY:
                // A cancelled pick, or one with no readable image, sends nothing to the page.
                if (resultCode == BaseActivity.RESULT_OK) {
                    String result = afterChosePic(data);
                    if (!CommonUtils.isEmpty(result)) {
                        view.loadUrl("javascript:KzWebviewChooseImgResult('" + result + "')");
                    }
                }
                break;
            default:
                break;
        }
    }
}
