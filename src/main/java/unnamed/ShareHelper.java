package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.netease.bluebox.share.SharePlatform;
import com.netease.bluebox.share.platform.QQShareActivity;
import com.netease.bluebox.share.platform.WBShareActivity;

import java.lang.ref.WeakReference;

/**
 * 第三方分享帮助类
 */
public class ShareHelper {

    /**
     * Only one share can be pending at a time. A new share replaces the listener, and a weak
     * reference does not keep the caller alive.
     */
    private static WeakReference<ShareResultListener> callbackRef;

    /**
     * Timeline and plain variants of a platform share one install check. Unknown platforms report
     * false.
     */
    public static boolean isPlatformAvailable(Activity context, SharePlatform platform) {
        boolean result = false;

        switch (platform) {
            case WEIXIN_TIMELINE:
            case WEIXIN:
                result = WeChatShare.isInstalled(context);
                break;

            case QZONE:
            case QQ:
                result = QQShareActivity.isInstalled(context);
                break;

            case SINA_WEIBO:
                result = WBShareActivity.isInstalled(context);
                break;

            case YIXIN_TIMELINE:
            case YIXIN:
                result = YixinShare.isInstalled(context);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Each notify fires at most once per share, then drops the reference, so later results from
     * the same share are ignored. If the listener was collected, the result is dropped silently.
     */
    public static void notifyCancel() {
        if (callbackRef != null) {
            ShareResultListener callback = callbackRef.get();
            if (callback != null) {
                callback.onCancel();
            }
            callbackRef = null;
        }
    }

    public static void notifyComplete() {
        if (callbackRef != null) {
            ShareResultListener callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
            }
            callbackRef = null;
        }
    }

    public static void notifyError(ShareError error) {
        if (callbackRef != null) {
            ShareResultListener callback = callbackRef.get();
            if (callback != null) {
                callback.onError(error);
            }
            callbackRef = null;
        }
    }

    /**
     * @param shareData 分享的数据
     * @param listener 分享回调
     */
    public static void share(Activity context,
                             SharePlatform platform,
                             ShareData shareData,
                             ShareResultListener listener) {
        // When shareData is null nothing is started and the earlier listener stays registered. For
        // an unhandled platform the listener is registered but never called unless a notify
        // arrives.
        if (shareData != null) {
            callbackRef = new WeakReference<ShareResultListener>(listener);

            switch (platform) {
                case WEIXIN_TIMELINE:
                    // The boolean selects timeline or moments-style posting over a direct chat.
                    startWeChatShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            true);
                    break;

                case WEIXIN:
                    startWeChatShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            false);
                    break;

                case QZONE:
                    startQQShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            true);
                    break;

                case QQ:
                    startQQShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            false);
                    break;

                // Weibo has no timeline flag, so it offers a single target.
                case SINA_WEIBO:
                    startWeiboShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl);
                    break;

                case YIXIN_TIMELINE:
                    startYiXinShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            true);
                    break;

                case YIXIN:
                    startYiXinShare(context,
                            shareData.title,
                            shareData.detail,
                            shareData.imageFile,
                            shareData.shareUrl,
                            false);
                    break;

                default:
                    break;
            }
        }
    }

    private static void startWeiboShare(Activity context,
                                        String title,
                                        String desc,
                                        String icon,
                                        String url) {
        // QQ and Weibo go through their own activities, which get the data as intent extras.
        // WeChat and Yixin are sent directly. The extra keys here must match what those activities
        // read.
        Intent intent = new Intent(context, WBShareActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("detail", desc);
        intent.putExtra("imageFile", icon);
        intent.putExtra("shareURL", url);

        context.startActivity(intent);
    }

    private static void startQQShare(Activity context,
                                     String title,
                                     String desc,
                                     String icon,
                                     String url,
                                     boolean isTimeline) {
        Intent intent = new Intent(context, QQShareActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("detail", desc);
        intent.putExtra("imageFile", icon);
        intent.putExtra("shareURL", url);
        intent.putExtra("isTimeline", isTimeline);

        context.startActivity(intent);
    }

    /**
     * Takes a plain Context because it launches no activity of its own.
     */
    private static void startWeChatShare(Context context,
                                         String title,
                                         String desc,
                                         String icon,
                                         String url,
                                         boolean isTimeline) {
        WeChatShare.share(context, title, desc, icon, url, isTimeline);
    }

    private static void startYiXinShare(Context context,
                                        String title,
                                        String desc,
                                        String icon,
                                        String url,
                                        boolean isTimeline) {
        YixinShare.share(context, title, desc, icon, url, isTimeline);
    }

}
