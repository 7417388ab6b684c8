/*
 * Shows a share page with a QR code image taken from the server's latest-release response, plus
 * back and share buttons in the app bar. loadQrCode asks for release info for the current version
 * code and package on an IO thread. On the main thread it stores the "qr_code" property in
 * qrCodeUrl and loads the image when that value is non-empty. The share button lazily creates a
 * single SharePanel and shows it for whatever qrCodeUrl holds at click time, which is null if no
 * response has arrived yet. A receiver for "share_complete" broadcasts is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.netease.bluebox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import unnamed.AppUpdateInfo;
import unnamed.CommonUtils;
import unnamed.ImageHelper;
import unnamed.SharePanel;
import unnamed.VectorDrawableUtils;

public class AboutUsActivity extends SecondaryBaseActivity {

    private SimpleDraweeView qrCodeView;

    private String qrCodeUrl;
    private View shareView;
    private SharePanel shareDialog;

    @Override
    public String getPageName() {
        return "ShareYPW";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Only the back icon and the share icon are supplied; the code below treats appBarBtn3 as
        // the share button and appBarIcon as the back button.
        initAppBar(
                R.id.activity_about_us_appbar,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_goback, R.color.ColorIconSecondary),
                "分享游品位",
                null,
                null,
                VectorDrawableUtils.getTintedVector(R.drawable.icon_72_share, R.color.ColorIconSecondary),
                null);

        shareView = appBarBtn3;
        ImageView icon = appBarIcon;

        qrCodeView = (SimpleDraweeView) findViewById(R.id.about_us_imageview);
        // SRC_ATOP draws ColorImageMask only over the image's opaque pixels and keeps its
        // transparency.
        qrCodeView.setColorFilter(getResources().getColor(R.color.ColorImageMask),
                PorterDuff.Mode.SRC_ATOP);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the first click and reused for every later click.
                if (shareDialog == null) {
                    shareDialog = new SharePanel(AboutUsActivity.this);
                }
                shareDialog.showForUrl(qrCodeUrl);
            }
        });

        loadQrCode();

        IntentFilter filter = new IntentFilter();
        filter.addAction("share_complete");
        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(shareCompleteReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(shareCompleteReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver shareCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("share_complete".equals(intent.getAction())) {
                // The extra defaults to false when the broadcast does not carry it.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {

                }
            }
        }
    };



    private void loadQrCode() {
        ApiService.getInstance().api.getLatestReleaseWithPackage(AppUpdateInfo.getInstance().currentVersionCode, AppContext.getInstance().getPackageName())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .compose(this.<Response>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        // The cast assumes the property is either a String or absent (null).
                        qrCodeUrl = (String) response.getAdditionalProperties("qr_code");
                        if(!CommonUtils.isEmpty(qrCodeUrl)){
                            ImageHelper.loadImageDefault(qrCodeView, qrCodeUrl);
                        }
                    }
                }, new Action1<Throwable>() {
                    // On failure nothing is shown, and qrCodeUrl keeps its earlier value, which is
                    // null on the first load.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }
}
