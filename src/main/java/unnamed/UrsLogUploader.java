/*
 * Batches upload records in a list and sends the whole list in one request after the trigger has
 * been quiet for 500 ms. A filter defers triggers while a request is in flight by starting a 1500
 * ms retry timer. On success, the records the request carried are removed from the front; on
 * failure they stay and the retry timer is started. The list, the uploading flag and inFlightCount
 * share one lock.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.UrsLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UrsLogUploader implements EventTracker.EventListener {

    /**
     * Records in arrival order, including those in the current request; trigger_count is only the
     * initial capacity.
     */
    private ArrayList<UrsLog.Log> logs;
    private Lock lock;
    SubscriptionGroup trigger;
    private boolean uploading;
    private int inFlightCount;

    public UrsLogUploader() {
        logs = new ArrayList<>(trigger_count);
        lock = new ReentrantLock();
        trigger = new SubscriptionGroup();
        uploading = false;
        inFlightCount = 0;
        trigger.asObservable()
                .throttleWithTimeout(trigger_delay, TimeUnit.MILLISECONDS)
                .filter(new Func1<Void, Boolean>() {
                    @Override
                    public Boolean call(Void aVoid) {
                        return filter(aVoid);
                    }

                    public Boolean filter(Void aVoid) {
                        // Logs the in-flight flag each time the debounced trigger fires, whether
                        // or not the trigger then passes.
                        Logger.log("cancal Log:" + uploading, new Object[0]);
                        if (uploading) {
                            scheduleRetry();
                        }
                        return !uploading;
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        Logger.log("send Log", new Object[0]);
                        // 发起网络请求
                        uploadLogs();
                    }
                }, new Action1<Throwable>() {
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                    }
                });
    }

    private void uploadLogs() {
        UrsLog req = buildUploadBatch();
        // The request runs on the io scheduler, and the callbacks run on the Android main thread.
        ApiService.getInstance().api
                .ursLog(req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    public void handleResponse(Response response) {
                        removeSent();
                    }
                }, new Action1<Throwable>() {
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        Logger.log(throwable);
                        // Something has gone wrong, log and try again later
                        lock.lock();
                        // The records stay in logs, so the retried request carries them again
                        // along with anything added since.
                        uploading = false;
                        inFlightCount = 0;
                        lock.unlock();
                        scheduleRetry();
                    }
                });
    }

    /**
     * Adds every queued record to the request's own logs list and marks an upload in flight;
     * inFlightCount is how many records removeSent will later drop.
     */
    private UrsLog buildUploadBatch() {
        UrsLog req = new UrsLog();
        lock.lock();
        for (UrsLog.Log item : logs) {
            req.logs.add(item);
        }
        uploading = true;
        inFlightCount = req.logs.size();
        lock.unlock();
        return req;
    }

    /**
     * Drops the carried prefix, since newer records sit after it. For example, 4 sent with 1 added
     * meanwhile leaves that 1; the isEmpty check guards against fewer remaining.
     */
    private void removeSent() {
        lock.lock();
        for (int i = 0; i < inFlightCount; ++i) {
            if (!logs.isEmpty()) {
                logs.remove(0);
            }
        }
        uploading = false;
        inFlightCount = 0;
        lock.unlock();
    }

    /**
     * One-shot timer: after 1500 ms it re-fires the trigger only if the list is not empty.
     */
    private void scheduleRetry() {
        Observable.timer(retry_delay, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        handleTick(aLong);
                    }

                    public void handleTick(Long time) {
                        int count;
                        lock.lock();
                        count = logs.size();
                        lock.unlock();
                        if (count > 0) {
                            Logger.log("retry Log", new Object[0]);
                            trigger.dispatch();
                        }
                    }
                });
    }

    @Override
    public void onEvent(String event, Map<String, Object> data) {

    }

    @Override
    public void onTypedEvent(String type, String event, Map<String, Object> data) {

    }

    // 触发上传命令非常频繁，只有在500ms未被重新触发时才会过滤出下游，避免触发高峰期过于频繁的网络请求。
    private static final int trigger_delay = 500;
    // 本地缓存日志上传重试时间
    private static final int retry_delay = 1500;
    /**
     * Used only as the list's initial capacity; no size limit is enforced.
     */
    private static final int trigger_count = 200;
}
