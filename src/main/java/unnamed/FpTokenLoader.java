/*
 * Uploads files through FilePickerUploader once an upload token is held, and coordinates callers
 * with a three-state machine. The first load, or any load after an error, requests a token and
 * queues the file. While that request is pending, further files queue up; once a token arrives
 * every queued file is uploaded, and while the loader is ready files upload at once. A failed
 * token fetch or a 403 upload returns to the error state, which requests a token again until
 * failureCount reaches MAX_FAILED_COUNT; then every queued request fails with -2. The methods that
 * change state are synchronized on the single instance.
 */
package unnamed;

import android.content.Context;

import com.netease.bluebox.api.ApiService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FpTokenLoader {

    private static FpTokenLoader instance;

    private static final int STATE_ERROR = 1;
    private static final int STATE_READY = 0;
    private static final int STATE_PENDING = 2;

    private static final int MAX_FAILED_COUNT = 3;

    /**
     * Starts in STATE_ERROR so that the first load requests a token.
     */
    private int state = STATE_ERROR;
    /**
     * Reset to 0 only by a successful upload. A failed token fetch adds 3 and a 403 adds 1, and
     * setState compares the total with MAX_FAILED_COUNT.
     */
    private int failureCount = 0;
    private ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
    private UploadConfig token;

    public static FpTokenLoader getInstance() {
        if (instance == null) {
            instance = new FpTokenLoader();
        }
        return instance;
    }

    private FpTokenLoader() {
    }

    /**
     * Listener error codes: -1 for a missing file or an upload that throws, -2 once token retries
     * are used up, otherwise the HTTP status of the failed upload.
     */
    public synchronized void load(File file, Listener listener, Context context, int requestCode) {
        if (file == null || !file.exists()) {
            listener.onFailure(requestCode, -1);//文件有效性检测
            return;
        }
        if (state == STATE_READY) {
            //  直接调用下载通路
            downloadFile(file, listener, context, requestCode);
        } else if (state == STATE_PENDING) {
            // 正在请求token，等待
            enqueue(file, listener, context, requestCode);
        } else if (state == STATE_ERROR) {
            //  请求token
            requestToken();
            setState(STATE_PENDING);
            enqueue(file, listener, context, requestCode);
        }
    }


    private void requestToken() {
        // The fetch runs on the io scheduler, and its result is delivered on the main thread.
        Observable<UploadConfig> observable = ApiService.getInstance().api.getFpToken().subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new Action1<UploadConfig>() {
            @Override
            public void call(UploadConfig uploadConfig) {
                onTokenResult(uploadConfig, 3);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The error is reported only while a request is pending; in any other state it is
                // dropped.
                if (state == STATE_PENDING) {
                    onTokenResult(null, 3);
                }
            }
        });
    }


    private void downloadFile(File file, Listener listener, Context context, int requestCode) {
        if (file == null || !file.exists()) {
            listener.onFailure(requestCode, -1);
            return;
        }

        // Uses the current token, which is non-null whenever the state is READY.
        FilePickerUploader uploader = new FilePickerUploader(token.projectName);
        try {
            uploader.uploadFile(context, token.token, file, new DownloadCallback(file, listener, context, requestCode));
        } catch (Exception ex) {
            listener.onFailure(requestCode, -1);
        }
    }

    /**
     * A null token counts as a failure. From PENDING with a count of 0, a failed fetch adds 3; the
     * count reaches 3 and setState fails the queue with -2 at once. A 403 from READY adds 1; the
     * count becomes 1 and a new token is requested.
     */
    private synchronized void onTokenResult(UploadConfig token, int errorIncrease) {
        this.token = token;
        if (token != null) {
            setState(STATE_READY);
        } else {
            if (state != STATE_ERROR) {
                // 不在error状态时才累加失败次数
                failureCount += errorIncrease;
            }
            setState(STATE_ERROR);
        }
    }


    /**
     * Entering ERROR either requests a new token and switches to PENDING in the same call or, once
     * the count is at the limit, fails the queue. In the second case the state stays ERROR, so the
     * next load starts a fresh request.
     */
    private synchronized void setState(int state) {
        this.state = state;
        if (this.state == STATE_READY) {
            retryPending();
        } else if (this.state == STATE_ERROR) {
            if (failureCount < MAX_FAILED_COUNT) {
                requestToken();
                setState(STATE_PENDING);
            } else {
                notifyPendingFailed(-2);
            }
        }
    }


    private synchronized void enqueue(File file, Listener listener, Context context, int requestCode) {
        pendingRequests.add(new PendingRequest(file, listener, context, requestCode));
    }

    private synchronized void notifyPendingFailed(int errorCode) {
        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest.listenerRef.get() != null) {
                pendingRequest.listenerRef.get().onFailure(pendingRequest.requestCode, errorCode);
            }
        }
        pendingRequests.clear();
    }

    private synchronized void retryPending() {
        // Requests whose listener has been garbage-collected are dropped without notice, as in
        // notifyPendingFailed.
        for (PendingRequest pendingRequest : pendingRequests) {
            if (pendingRequest.listenerRef.get() != null) {
                downloadFile(pendingRequest.file, pendingRequest.listenerRef.get(), pendingRequest.context, pendingRequest.requestCode);
            }
        }
        pendingRequests.clear();
    }

    public interface Listener {
        void onSuccess(int requestCode, String filePath);

        void onFailure(int requestCode, int errorCode);
    }

    class PendingRequest {
        /**
         * The listener is held weakly, so a queued request does not keep it alive; the context is
         * held strongly.
         */
        WeakReference<Listener> listenerRef;
        Context context;
        int requestCode;
        File file;

        public PendingRequest(File file, Listener listener, Context context, int requestCode) {
            this.file = file;
            this.listenerRef = new WeakReference<Listener>(listener);
            this.context = context;
            this.requestCode = requestCode;
        }
    }


    class DownloadCallback extends UploadResultCallback {

        File file;
        Listener listener;
        Context context;
        int requestCode;

        DownloadCallback(File file, Listener listener, Context context, int requestCode) {
            this.file = file;
            this.listener = listener;
            this.context = context;
            this.requestCode = requestCode;
        }

        @Override
        public void onSuccessLegacy(int responseCode, String responseString) {
            super.onSuccessLegacy(responseCode, responseString);
            synchronized (FpTokenLoader.this) {
                failureCount = 0;
            }
            // The server's response string is handed to the listener as the file path.
            listener.onSuccess(requestCode, responseString);
        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable exception) {
            super.onFailure(statusCode, responseString, exception);
            if (statusCode == 403) {
                //403表示token失效，需要获取新token，在enqueue到请求队列里
                enqueue(file, listener, context, requestCode);
                // The file was re-queued first, so the upload that follows a new token picks it
                // up. Only a 403 that arrives while READY invalidates the token; a later one finds
                // the state PENDING and the file just waits in the queue.
                if (state == STATE_READY) {
                    onTokenResult(null, 1);
                }
            } else {
                //这里失败只要不是403的，一律吃到onFailure，并且把这个失败告诉用户
                listener.onFailure(requestCode, statusCode);
            }
        }
    }
}
