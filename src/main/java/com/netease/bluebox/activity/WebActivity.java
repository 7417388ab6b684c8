/*
 * Shows a web page in a WebView, optionally with a share button and a danmaku overlay, all
 * configured from Intent extras. The static startWeb overloads pack the url, title, share fields
 * and danmaku settings into extras. They use createIntent to pick either WebActivity or
 * WebTransparentActivity. onCreate reads the extras back and builds either a bare transparent
 * layout or one with an app bar. It then sets up the WebView, its JavaScript bridge and, when
 * enabled, a DanmakuPresenter. Pause, resume and destroy are forwarded to both the WebView and the
 * presenter, and back presses walk the page history before closing.
 */
package com.netease.bluebox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.netease.bluebox.R;
import com.netease.bluebox.danmaku.KzDanmakuView;
import com.netease.bluebox.web.KzWebJs;
import com.netease.bluebox.web.KzWebViewClient;

import unnamed.AccountManager;
import unnamed.DanmakuPresenter;
import unnamed.ShareError;
import unnamed.ShareResultListener;
import unnamed.SharePanel;
import unnamed.EventTracker;
import unnamed.VectorDrawableUtils;
import unnamed.CommonUtils;

public class WebActivity extends SecondaryBaseActivity {

    /**
     * Result code a launched activity can return; onActivityResult reloads the page whenever it
     * sees this code.
     */
    public static final int RESULT_WEB_REFASH = 0x1234;
    private View mBack;
    private WebView mWebView;
    private KzWebJs mJs;

    private String mShareURL;
    private String mShareTitle;
    private String mShareContent;
    private String mShareThumbURL;
    private SharePanel mSharePanel;

    private String url;
    /**
     * Set from the "transparent" extra; when true, onCreate skips the app bar, so mBack and the
     * share click are never wired.
     */
    private Boolean mIsTransparent = false;
    private boolean mNeedShare = false;
    private boolean mIsEnableDanmaku = false;
    private KzDanmakuView mDanmakuView;
    private DanmakuPresenter mDanmakuPresenter;
    /**
     * Overwritten in onCreate by the "danmakuSubType" extra and passed to DanmakuPresenter only
     * when danmaku is enabled.
     */
    private String mDanmakuSubType = "";
    private int mDanmakuId;

    @Override
    protected String getPageName() {
        return "Web";
    }

    @Override
    protected void startTrace() {
        // Logs this screen under the page name together with the url read from the intent extras.
        EventTracker.getInstance().enterUrlScreen(getPageName(), this.url);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBack) {
                // Calls the base back handling directly, so the app bar back icon closes the page
                // at once instead of stepping through WebView history as onBackPressed below does.
                WebActivity.super.onBackPressed();
            }
        }
    };

    private View.OnClickListener mOnShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shares with the four share fields read from the extras in onCreate.
            startShare(mShareURL, mShareThumbURL, mShareTitle, mShareContent);
        }
    };

    /**
     * Sends no share or danmaku extras, so onCreate falls back to false for needShare and
     * isEnableDanmaku.
     */
    public static void startWeb(Context context, String url, boolean isTransparent, String title) {
        Intent intent = createIntent(context, isTransparent);
        intent.putExtra("url", url);
        intent.putExtra("transparent", isTransparent);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * Same page as startWeb(context, url, isTransparent, title); the caller gets requestCode back
     * in onActivityResult when the page is closed.
     */
    public static void startWeb(Activity context, int requestCode, String url, boolean isTransparent, String title) {
        Intent intent = createIntent(context, isTransparent);
        intent.putExtra("url", url);
        intent.putExtra("transparent", isTransparent);
        intent.putExtra("title", title);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends no title; onCreate turns the missing title into an empty string.
     */
    public static void startWeb(Context context, String url, boolean isTransparent) {
        Intent intent = createIntent(context, isTransparent);
        intent.putExtra("url", url);
        intent.putExtra("transparent", isTransparent);
        context.startActivity(intent);
    }

    public static void startWeb(Activity context, String url, boolean isTransparent, boolean needShare, String shareUrl, String shareTitle, String shareContent, String shareThumbUrl) {
        // Delegates with an empty title and danmaku off, with subtype "" and id 0.
        startWeb(context, url, isTransparent, "", needShare, shareUrl, shareTitle, shareContent, shareThumbUrl, false, "", 0);
    }

    public static void startWeb(Activity context, String url, boolean isTransparent, String title, boolean needShare, String shareUrl, String shareTitle, String shareContent, String shareThumbUrl) {
        // Same as the full overload with danmaku off.
        startWeb(context, url, isTransparent, title, needShare, shareUrl, shareTitle, shareContent, shareThumbUrl, false, "", 0);
    }

    public static void startWeb(Activity context, String url, boolean isTransparent, boolean needShare, String shareUrl, String shareTitle, String shareContent, String shareThumbUrl, boolean isEnableDanmaku, String danmakuSubType, int danmakuId) {
        // Same as the full overload with an empty title.
        startWeb(context, url, isTransparent, "", needShare, shareUrl, shareTitle, shareContent, shareThumbUrl, isEnableDanmaku, danmakuSubType, danmakuId);
    }

    /**
     * The three overloads above all end here; it uses startActivity, so no result comes back to
     * the caller.
     */
    public static void startWeb(Activity context, String url, boolean isTransparent, String title, boolean needShare, String shareUrl, String shareTitle, String shareContent, String shareThumbUrl, boolean isEnableDanmaku, String danmakuSubType, int danmakuId) {
        Intent intent = createIntent(context, isTransparent);
        intent.putExtra("url", url);
        intent.putExtra("transparent", isTransparent);
        intent.putExtra("title", title);

        intent.putExtra("needShare", needShare);
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("shareTitle", shareTitle);
        intent.putExtra("shareContent", shareContent);
        intent.putExtra("shareThumbUrl", shareThumbUrl);

        intent.putExtra("isEnableDanmaku", isEnableDanmaku);
        intent.putExtra("danmakuSubType", danmakuSubType);
        intent.putExtra("danmakuId", danmakuId);

        context.startActivity(intent);
    }

    /**
     * Transparent pages go to WebTransparentActivity and, when launched from a BaseActivity, turn
     * off that caller's transition animation; otherwise the target is WebActivity itself.
     */
    private static Intent createIntent(Context context, boolean isTransparent) {
        Intent intent = null;
        if (isTransparent) {
            intent = new Intent(context, WebTransparentActivity.class);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).setTransitionAnim(false);
            }
        } else {
            intent = new Intent(context, WebActivity.class);
        }
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because the transparent flag decides which theme
        // must be applied first.
        mIsTransparent = getIntent().getBooleanExtra("transparent", false);
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "";
        }
        Intent intent = getIntent();
        mNeedShare = intent.getBooleanExtra("needShare", false);
        mShareURL = intent.getStringExtra("shareUrl");
        mShareTitle = intent.getStringExtra("shareTitle");
        mShareContent = intent.getStringExtra("shareContent");
        mShareThumbURL = intent.getStringExtra("shareThumbUrl");

        mIsEnableDanmaku = intent.getBooleanExtra("isEnableDanmaku", false);
        mDanmakuSubType = intent.getStringExtra("danmakuSubType");
        mDanmakuId = intent.getIntExtra("danmakuId", 0);

        url = getIntent().getStringExtra("url");
        if (mIsTransparent) {
            // setTheme has to run before super.onCreate and setContentView for the transparent
            // theme to take effect on this window.
            setTheme(R.style.TransparentTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web_transparent);
            setTransitionAnim(false);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web);
            // Forces the window out of fullscreen mode.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // init the AppBar
            Drawable share = null;
            Drawable danmaku = null;
            if (mNeedShare) {
                share = VectorDrawableUtils.getTintedVector(R.drawable.icon_72_share, R.color.ColorIconSecondary);
            }
            if (mIsEnableDanmaku) {
                StateListDrawable danMuSelector = new StateListDrawable();
                Drawable selected = VectorDrawableUtils.getTintedVector(R.drawable.icon_72_danmu_on, R.color.ColorIconSecondary);
                Drawable normal = VectorDrawableUtils.getTintedVector(R.drawable.icon_72_danmu_off, R.color.ColorIconSecondary);
                // StateListDrawable picks the first matching state set, so the selected icon is
                // added before the empty catch-all set that gives the off icon.
                danMuSelector.addState(new int[]{android.R.attr.state_selected}, selected);
                danMuSelector.addState(new int[]{}, normal);
                danmaku = danMuSelector;
            }
            // without a share icon the danmaku toggle takes the share icon's slot
            if (share == null) {
                share = danmaku;
                danmaku = null;
            }
            // Example: with needShare false and danmaku on, share holds the selector and danmaku
            // is null, so the toggle takes appBarBtn3. With both on, share sits in appBarBtn3 and
            // the toggle in appBarBtn2, as the listeners below assume.
            initAppBar(R.id.activity_web_appbar, VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                title, null, danmaku, share, "");
            // appBarIcon is the leading back icon passed to initAppBar.
            mBack = appBarIcon;
            mBack.setOnClickListener(mListener);
            if (mNeedShare) {
                appBarBtn3.setOnClickListener(mOnShareClick);
            }
        }

        // init the WebView
        mWebView = (WebView) findViewById(R.id.activity_web_webview);
        // setJs below hands this client the same KzWebJs instance that page scripts reach, so both
        // paths share one bridge object.
        KzWebViewClient webViewClient = new KzWebViewClient(this);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDisplayZoomControls(true); //是否显示缩放按钮，默认false
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mJs = new KzWebJs(this);
        webViewClient.setJs(mJs);
        // Page scripts call into mJs through the global name Kzweb.
        mWebView.addJavascriptInterface(mJs, "Kzweb");

        if (mIsEnableDanmaku) {
            mDanmakuView = (KzDanmakuView) findViewById(R.id.sv_danmaku);
            // mDanmakuId and mDanmakuSubType come straight from the launch extras.
            mDanmakuPresenter = new DanmakuPresenter(mDanmakuView, mDanmakuId, mDanmakuSubType, true);
            View danmuBtn = mNeedShare ? appBarBtn2 : appBarBtn3;
            // The button starts selected to show the on icon; each click toggles the presenter and
            // then copies isShowing into the selected state, so the icon and the overlay stay in
            // step.
            danmuBtn.setSelected(true);
            danmuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDanmakuPresenter != null) {
                        mDanmakuPresenter.toggleVisibility();
                        v.setSelected(mDanmakuPresenter.isShowing());
                    }
                }
            });
        }

        // With an empty url nothing is loaded; otherwise mJs learns the url, and the first request
        // carries the account token in the X-Ypw-Token header.
        if (!CommonUtils.isEmpty(url)) {
            ArrayMap<String, String> header = new ArrayMap<>();
            header.put("X-Ypw-Token", AccountManager.getTokenHeader().getBase64Value());
            mJs.setTokenUrl(url);
            mWebView.loadUrl(url, header);
        }
    }

    @Override
    protected void onPause() {
        if (mDanmakuPresenter != null) {
            mDanmakuPresenter.pause();
        }

        // The page's KzWebviewOnPause hook runs while the WebView is still active, before onPause
        // suspends it; onResume does the reverse order.
        mWebView.loadUrl("javascript:KzWebviewOnPause()");
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        // Called after mWebView.onResume so the page script runs in a resumed WebView.
        mWebView.loadUrl("javascript:KzWebviewOnResume()");

        if (mDanmakuPresenter != null) {
            mDanmakuPresenter.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (mDanmakuPresenter != null) {
            mDanmakuPresenter.destroy();
        }

        // mWebView is set to null after destroy, so nothing may touch it once this runs.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void startShare(String url, String thumbUrl, String title, String content) {
        // The panel is created on first share and reused for later ones.
        if (mSharePanel == null) {
            mSharePanel = new SharePanel(this);
        }
        mSharePanel.showForContent(url, thumbUrl, title, content, new ShareResultListener() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(ShareError error) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first; only when there is none left is the presenter
        // destroyed and the activity closed.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            if (mDanmakuPresenter != null) {
                mDanmakuPresenter.destroy();
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mJs != null) {
            // The bridge sees every result, together with the WebView, before the base class
            // handles it.
            mJs.onActivityResult(mWebView, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_WEB_REFASH result reloads the current page whatever the requestCode was.
        if (resultCode == RESULT_WEB_REFASH) {
            mWebView.reload();
        }
    }
}
