/*
 * Builds the share text from the start intent's title, detail and link. It hands that text, with
 * the title as subject, to the QQ app, or to the Qzone app for a timeline share.
 */
package com.netease.bluebox.share.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by ShareHelper with the extras "title", "detail", "imageFile", "shareURL" and
 * "isTimeline" (true for Qzone, false for a QQ friend). Hands the text and link to the QQ or
 * Qzone app (PlatformShareActivity).
 */
public class QQShareActivity extends PlatformShareActivity {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QZONE_PACKAGE = "com.qzone";

    public QQShareActivity() {
        super("QQ");
    }

    /**
     * QQ friend and Qzone share one check, the QQ client.
     */
    public static boolean isInstalled(Context context) {
        return isPackageInstalled(context, QQ_PACKAGE);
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

        // Joins the non-null parts with line breaks and no leading separator; title A, no detail
        // and link u give A, a line break, then u. The imageFile extra is not read.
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
        // isTimeline picks both the target package and the message shown when that package is
        // missing.
        send(isTimeline ? QZONE_PACKAGE : QQ_PACKAGE, isTimeline ? "未安装QQ空间" : "未安装QQ", title, text.toString());
    }
}
