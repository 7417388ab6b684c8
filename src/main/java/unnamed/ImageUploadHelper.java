/*
 * Uploads an image file and reports progress as an RxJava Observable. The chain first asks
 * ApiService for an upload configuration with a project name and token. For each subscription it
 * creates an uploader and starts an asynchronous upload whose callbacks become subscriber events.
 * Progress items are throttled by minProgressIntervalMillis, success emits a final item with done
 * set and the result URL, and failures arrive through onError.
 */
package unnamed;

import android.content.Context;

import com.netease.bluebox.api.ApiService;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * 图片上传辅助类，提供上传网络图片进度回调
 */
public class ImageUploadHelper {

    /**
     * One emitted upload state. Progress items carry current and total with done false; the
     * success item carries resultUrl with done true, and its current and total stay zero.
     */
    public static class UploadProgress {
        public int current;
        public int total;
        public boolean done = false;
        public String resultUrl;
    }

    public static int maxRetries = 5;
    /**
     * Minimum gap in milliseconds between emitted progress items; it is shared by all uploads and
     * read on each progress callback.
     */
    public static long minProgressIntervalMillis = 100;

    /**
     * 上传图片
     *
     * @param file    要上传的图片文件
     */
    public static Observable<UploadProgress> uploadImage(final Context context, final File file) {
        return ApiService.getInstance().api.getFpToken()
                .flatMap(new Func1<UploadConfig, Observable<UploadProgress>>() {
                    @Override
                    public Observable<UploadProgress> call(final UploadConfig config) {
                        // Observable.create runs this body on every subscription, so each
                        // subscriber starts its own upload with the same config.
                        return Observable.create(new Observable.OnSubscribe<UploadProgress>() {
                            @Override
                            public void call(Subscriber<? super UploadProgress> subscriber) {
                                FilePickerUploader uploader = new FilePickerUploader(config.projectName);
                                try {
                                    Logger.info("uploadImage upload start", new Object[]{});
                                    uploader.uploadFileAsync(context, config.token, file, new UploadResultCallback() {

                                        // Time of the last emitted progress item; starting at 0
                                        // lets the first progress callback through.
                                        long lastEmitMillis = 0;

                                        @Override
                                        public void onFailure(int errorCode, String errorMessage, Throwable throwable) {
                                            super.onFailure(errorCode, errorMessage, throwable);
                                            // A null throwable is replaced by one built from the
                                            // error message, so onError always receives an error
                                            // object.
                                            subscriber.onError(throwable != null ? throwable : new Throwable(errorMessage));
                                        }

                                        @Override
                                        public void onProgress(int current, int total) {
                                            super.onProgress(current, total);
                                            UploadProgress progress = new UploadProgress();
                                            progress.current = current;
                                            progress.total = total;
                                            progress.done = false;
                                            long curr = System.currentTimeMillis();
                                            // Callbacks within the interval are dropped, not
                                            // delayed: with 100 ms, calls at 1000, 1050 and 1120
                                            // ms emit at 1000 and 1120 only.
                                            if (curr - lastEmitMillis > minProgressIntervalMillis) {
                                                subscriber.onNext(progress);
                                                lastEmitMillis = curr;
                                            }
                                        }

                                        @Override
                                        public void onSuccessLegacy(int resId, String url) {
                                            super.onSuccessLegacy(resId, url);
                                            UploadProgress progress = new UploadProgress();
                                            progress.resultUrl = url;
                                            progress.done = true;
                                            subscriber.onNext(progress);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Exceptions thrown while starting the upload are logged and
                                    // passed to onError; failures after the start come through
                                    // onFailure.
                                    Logger.error("error: " + e.toString());
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                });
    }
}
