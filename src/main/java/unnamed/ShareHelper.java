/*
 * Sends content to third-party social apps. WeChat and Yixin go through their helper classes; QQ,
 * QZone and Weibo are reached by starting their share activities with the data as intent extras.
 * The link-share method stores the caller's result listener in one static weak reference, and
 * notifyComplete, notifyCancel and notifyError deliver a result to it once and clear it. The
 * image-share method is separate: it turns a Bitmap observable into a PNG file in the external
 * cache dir, hands the path to WeChat and reports only through its own OnShareFinishListener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.netease.bluebox.share.SharePlatform;
import com.netease.bluebox.share.platform.QQShareActivity;
import com.netease.bluebox.share.platform.WBShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * 第三方分享帮助类
 */
public class ShareHelper {

    /**
     * Told once an image share has been handed to the platform, or has ended without it (the
     * image failed, or the platform is not installed).
     */
    public interface OnShareFinishListener {
        void onShareFinish();
    }

    /**
     * Holds at most one pending listener, and a new share overwrites it. The reference is weak, so
     * a listener such as an Activity can still be collected, in which case the result is dropped.
     */
    private static WeakReference<ShareResultListener> callbackRef;

    public static boolean isPlatformAvailable(Activity context, SharePlatform platform) {
        boolean result = false;

        // Timeline and chat variants of a platform share one installed check; any other platform
        // counts as unavailable.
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

    public static void notifyCancel() {
        // Delivery happens at most once per share: the reference is cleared even when the listener
        // was already collected, so notifyComplete called after notifyCancel does nothing.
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
        // With null shareData nothing is started, and the previous pending listener stays in
        // place.
        if (shareData != null) {
            // Stored before dispatch, so a result reported through the notify methods once the
            // share starts finds this listener.
            callbackRef = new WeakReference<ShareResultListener>(listener);

            // The boolean passed on is true for WEIXIN_TIMELINE, QZONE and YIXIN_TIMELINE,
            // selecting the timeline or QZone target over a one-to-one chat; SINA_WEIBO takes no
            // such flag.
            switch (platform) {
                case WEIXIN_TIMELINE:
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

                // Other platform values start no share, and the listener stored above is left
                // pending.
                default:
                    break;
            }
        }
    }

    /**
     * Shares an image made by the caller (a screenshot with the QR banner) to WeChat, as a friend
     * chat or to the timeline when isTimeline is true. The image is saved as a PNG in the cache
     * dir first; the observable may emit on any thread, the rest runs on the main thread.
     */
    public static void share(final Activity context,
                             Observable<Bitmap> image,
                             final OnShareFinishListener listener,
                             final boolean isTimeline) {
        // first() takes only the first bitmap, and an observable that completes without one ends
        // in the error branch below.
        image.first()
                .map(new Func1<Bitmap, File>() {
                    @Override
                    public File call(Bitmap bitmap) {
                        try {
                            return saveShareImage(context, bitmap);
                        } catch (IOException e) {
                            // Wraps the checked IOException so a failed save reaches the error
                            // handler instead of being thrown out of the map function.
                            throw Exceptions.propagate(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        if (WeChatShare.isInstalled(context)) {
                            // A new share replaces the pending listener; the result of this one
                            // is not reported through it.
                            callbackRef = null;
                            WeChatShare.shareImage(context, file.getAbsolutePath(), isTimeline);
                        } else {
                            ToastUtils.showToast(context, "未安装微信");
                        }
                        // Called whether WeChat was installed or not, so the caller hears back in
                        // both cases.
                        if (listener != null) {
                            listener.onShareFinish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error("YPW Share", "share image failed", throwable);
                        ToastUtils.showToast(context, "分享图生成失败！");
                        // Reports finish on failure as well, after logging and a toast.
                        if (listener != null) {
                            listener.onShareFinish();
                        }
                    }
                });
    }

    /**
     * Each image share overwrites the same share_image.png.
     */
    private static File saveShareImage(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getExternalCacheDir(), "share_image.png");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // The quality argument 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            // Closed in finally so the stream is released even when compress or flush throws; the
            // IOException still propagates to the caller.
            fos.close();
        }
        return file;
    }

    private static void startWeiboShare(Activity context,
                                        String title,
                                        String desc,
                                        String icon,
                                        String url) {
        // The share activity receives the data only through these extras under these keys; icon
        // carries ShareData.imageFile.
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
        // Same extras as the Weibo launch plus isTimeline, which is true for QZONE and false for
        // QQ.
        intent.putExtra("isTimeline", isTimeline);

        context.startActivity(intent);
    }

    private static void startWeChatShare(Context context,
                                         String title,
                                         String desc,
                                         String icon,
                                         String url,
                                         boolean isTimeline) {
        // WeChat is called directly rather than through an activity, and the timeline flag is
        // passed through unchanged.
        WeChatShare.share(context, title, desc, icon, url, isTimeline);
    }

    private static void startYiXinShare(Context context,
                                        String title,
                                        String desc,
                                        String icon,
                                        String url,
                                        boolean isTimeline) {
        // Yixin likewise goes through its helper class, with the flag true for YIXIN_TIMELINE.
        YixinShare.share(context, title, desc, icon, url, isTimeline);
    }

}
