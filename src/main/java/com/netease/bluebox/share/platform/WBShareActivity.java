package com.netease.bluebox.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import unnamed.Logger;
import unnamed.ShareError;
import unnamed.ShareHelper;
import unnamed.ToastUtils;

/**
 * Started by ShareHelper with the extras "title", "detail", "imageFile" and "shareURL". Hands the
 * text and link to the Weibo app and reports the result through
 * ShareHelper.notifyComplete/Cancel/Error, then closes.
 */
public class WBShareActivity extends Activity {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final int REQUEST_SHARE = 1;

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the Weibo result.
        if (savedInstanceState != null) {
            return;
        }
        Intent data = getIntent();
        String detail = data.getStringExtra("detail");
        String url = data.getStringExtra("shareURL");

        if (!isInstalled(this)) {
            String message = "未安装新浪微博";
            Logger.debug("YPW Share", "Weibo share error (" + message + ")");
            ToastUtils.showToast(this, message);
            ShareHelper.notifyError(new ShareError(-1, message, WEIBO_PACKAGE));
            finish();
            return;
        }

        // SharePanel already puts the title before the detail for Weibo, so the post is the
        // detail and the link.
        StringBuilder text = new StringBuilder();
        if (detail != null) {
            text.append(detail);
        }
        if (url != null) {
            text.append(text.length() > 0 ? " " : "").append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivityForResult(intent, REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            if (resultCode == RESULT_OK) {
                Logger.debug("YPW Share", "Weibo share complete");
                ShareHelper.notifyComplete();
            } else {
                Logger.debug("YPW Share", "Weibo share canceled");
                ShareHelper.notifyCancel();
            }
            finish();
        }
    }
}
