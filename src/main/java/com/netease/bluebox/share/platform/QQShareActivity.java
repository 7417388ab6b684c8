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
 * Started by ShareHelper with the extras "title", "detail", "imageFile", "shareURL" and
 * "isTimeline" (true for Qzone, false for a QQ friend). Hands the text and link to the QQ or
 * Qzone app and reports the result through ShareHelper.notifyComplete/Cancel/Error, then closes.
 */
public class QQShareActivity extends Activity {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QZONE_PACKAGE = "com.qzone";
    private static final int REQUEST_SHARE = 1;

    /**
     * QQ friend and Qzone share one check, the QQ client.
     */
    public static boolean isInstalled(Context context) {
        return isPackageInstalled(context, QQ_PACKAGE);
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the QQ result.
        if (savedInstanceState != null) {
            return;
        }
        Intent data = getIntent();
        String title = data.getStringExtra("title");
        String detail = data.getStringExtra("detail");
        String url = data.getStringExtra("shareURL");
        boolean isTimeline = data.getBooleanExtra("isTimeline", false);

        String packageName = isTimeline ? QZONE_PACKAGE : QQ_PACKAGE;
        if (!isPackageInstalled(this, packageName)) {
            String message = isTimeline ? "未安装QQ空间" : "未安装QQ";
            Logger.debug("YPW Share", "QQ share error (" + message + ")");
            ToastUtils.showToast(this, message);
            ShareHelper.notifyError(new ShareError(-1, message, packageName));
            finish();
            return;
        }

        StringBuilder text = new StringBuilder();
        if (title != null) {
            text.append(title);
        }
        if (detail != null) {
            text.append(text.length() > 0 ? "\n" : "").append(detail);
        }
        if (url != null) {
            text.append(text.length() > 0 ? "\n" : "").append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivityForResult(intent, REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            if (resultCode == RESULT_OK) {
                Logger.debug("YPW Share", "QQ share complete");
                ShareHelper.notifyComplete();
            } else {
                Logger.debug("YPW Share", "QQ share canceled");
                ShareHelper.notifyCancel();
            }
            finish();
        }
    }
}
