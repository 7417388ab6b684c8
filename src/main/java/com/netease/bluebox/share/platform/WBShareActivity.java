/*
 * Builds a Weibo post from the start intent's detail and link and hands it to the Weibo app with
 * no subject; the title extra is not read.
 */
package com.netease.bluebox.share.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by ShareHelper with the extras "title", "detail", "imageFile" and "shareURL". Hands the
 * text and link to the Weibo app (PlatformShareActivity).
 */
public class WBShareActivity extends PlatformShareActivity {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    public WBShareActivity() {
        super("Weibo");
    }

    public static boolean isInstalled(Context context) {
        return isPackageInstalled(context, WEIBO_PACKAGE);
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

        // SharePanel already puts the title before the detail for Weibo, so the post is the
        // detail and the link.
        StringBuilder text = new StringBuilder();
        if (detail != null) {
            text.append(detail);
        }
        // Detail and link are joined by a single space: detail "d" and link "u" give "d u", and
        // without a detail the post is the link alone.
        if (url != null) {
            text.append(text.length() > 0 ? " " : "").append(url);
        }
        // A null subject makes send leave EXTRA_SUBJECT out.
        send(WEIBO_PACKAGE, "未安装新浪微博", null, text.toString());
    }
}
