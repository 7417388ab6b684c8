/*
 * Builds the platform choice each time share is called. Two parallel arrays give each candidate
 * platform and its label. The platforms that ShareHelper reports available are copied, in the same
 * order, into two lists that the dialog's click handler indexes.
 */
package unnamed;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.netease.bluebox.share.SharePlatform;
import com.netease.ypw.android.business.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a link with a title and a text: lists the share platforms whose client is installed and
 * sends the link through ShareHelper to the one chosen. Nothing is shown when none is installed.
 */
public class ShareDialog {
    private static final SharePlatform[] PLATFORMS = {SharePlatform.WEIXIN, SharePlatform.WEIXIN_TIMELINE,
            SharePlatform.QQ, SharePlatform.QZONE, SharePlatform.SINA_WEIBO, SharePlatform.YIXIN, SharePlatform.YIXIN_TIMELINE};
    /**
     * Labels go by the index of PLATFORMS, so both arrays must keep the same length and order.
     */
    private static final String[] NAMES = {"微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博", "易信好友", "易信朋友圈"};

    private final BaseActivity activity;

    public ShareDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void share(final String url, final String title, final String content) {
        final List<SharePlatform> platforms = new ArrayList<SharePlatform>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < PLATFORMS.length; i++) {
            if (ShareHelper.isPlatformAvailable(activity, PLATFORMS[i])) {
                platforms.add(PLATFORMS[i]);
                names.add(NAMES[i]);
            }
        }
        if (platforms.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value of which is the tapped row, and platforms was filled in step
                        // with names, so the same index picks the platform; no image file and a
                        // null final argument are passed.
                        ShareHelper.share(activity, platforms.get(which), new ShareData(title, content, null, url), null);
                    }
                })
                .show();
    }
}
