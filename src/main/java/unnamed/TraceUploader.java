/*
 * Queues each event from the tracker as an upload record and sends the whole queue in one request
 * once triggers stop arriving for 500 ms. The path runs from onEvent or onTypedEvent to
 * enqueueLog, which appends under the lock and fires the trigger. The debounced trigger then runs
 * uploadTrace, which snapshots the queue through buildUploadBatch. On success, removeSent drops
 * exactly the snapshotted records from the front; on failure the records stay and another attempt
 * is scheduled after 1500 ms. The uploading flag and inFlightCount share the queue's lock and make
 * the filter defer triggers while a request is out.
 */
package unnamed;

import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;
import com.netease.bluebox.data.UploadLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TraceUploader implements EventTracker.EventListener {

    /**
     * Holds both unsent and in-flight records in arrival order; trigger_count sets only the
     * initial capacity, not a limit.
     */
    private ArrayList<UploadLog> pending = new ArrayList<>(trigger_count);
    private Lock lock = new ReentrantLock();

    SubscriptionGroup trigger;
    private boolean uploading;
    /**
     * Number of records at the front of pending that the current request carries; it is set in
     * buildUploadBatch and reset on success or failure.
     */
    private int inFlightCount;

    public TraceUploader() {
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
                        // A trigger that fires during an upload is dropped, but a retry timer is
                        // started so records added meanwhile are still sent after the upload ends.
                        if (uploading) {
                            scheduleRetry();
                        }
                        return !uploading;
                    }
                })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // 发起网络请求
                        uploadTrace();
                    }
                });
    }

    private void uploadTrace() {
        UploadLogRequest req = buildUploadBatch();
        // The request runs on the io scheduler, and the response and error callbacks run on the
        // Android main thread.
        ApiService.getInstance().api
                .trace(req)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                    public void call(Response response) {
                        handleResponse(response);
                    }

                    public void handleResponse(Response response) {
                        Logger.log(response);
                        removeSent();
                    }
                }, new Action1<Throwable>() {
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        throwable.printStackTrace();
                        Logger.log(throwable);
                        // Something has gone wrong, log and try again later
                        lock.lock();
                        uploading = false;
                        inFlightCount = 0;
                        lock.unlock();
                        scheduleRetry();
                    }
                });
    }

    private void enqueueLog(UploadLog log) {
        lock.lock();
        pending.add(log);
        int count = pending.size();
        lock.unlock();
        if (count > 0) {
            trigger.dispatch();
        }
    }


    /**
     * Copies the queue into a new list so that records appended while the request is out are not
     * part of this batch.
     */
    private UploadLogRequest buildUploadBatch() {
        UploadLogRequest req = new UploadLogRequest();
        List<UploadLog> items = new ArrayList<>();
        lock.lock();
        for (UploadLog item : pending) {
            items.add(item);
        }
        uploading = true;
        inFlightCount = items.size();
        lock.unlock();
        req.logs = items;
        return req;
    }

    /**
     * Removes from the front because new records are only appended at the tail. For example, 3 in
     * flight with 2 added meanwhile leaves just the 2 newer ones; the isEmpty check stops removal
     * if fewer remain.
     */
    private void removeSent() {
        lock.lock();
        for (int i = 0; i < inFlightCount; ++i) {
            if (!pending.isEmpty()) {
                pending.remove(0);
            }
        }
        uploading = false;
        inFlightCount = 0;
        lock.unlock();
    }

    /**
     * Fires once after 1500 ms and re-fires the trigger only if records are waiting; that trigger
     * passes through the 500 ms debounce and the filter again.
     */
    private void scheduleRetry() {
        Observable.timer(retry_delay, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        handleTick(aLong);
                    }

                    public void handleTick(Long time) {
                        int count = 0;
                        lock.lock();
                        count = pending.size();
                        lock.unlock();
                        if (count > 0) {
                            trigger.dispatch();
                        }
                    }
                });
    }

    @Override
    public void onEvent(String event, Map<String, Object> data) {
        // Untyped events are recorded under the user category, and each map entry becomes an
        // additional property of the record's data. A null map produces no record.
        if (null != data) {
            UploadLog log = new UploadLog("user", event, null);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                log.data.setAdditionalProperty(entry.getKey(), entry.getValue());
            }
            enqueueLog(log);
        }
    }

    @Override
    public void onTypedEvent(String type, String event, Map<String, Object> data) {
        if (null != data) {
            UploadLog log = new UploadLog(type, event, null);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                log.data.setAdditionalProperty(entry.getKey(), entry.getValue());
            }
            enqueueLog(log);
        }
    }

    private static final int trigger_count = 200;
    private static final int trigger_delay = 500;
    private static final int retry_delay = 1500;
}
