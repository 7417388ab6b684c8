/*
 * Maps the Throwable from a failed call either to a negative error code or to a message sent by
 * the server, and passes it to the MessageCallback methods that subclasses implement. Because the
 * class is also an Action1<Throwable>, an instance can be passed straight to RxJava as an error
 * handler, and call forwards to handleError. Every report carries sourceId as its first argument.
 * After the report has been dispatched, onCode(sourceId) runs once. getMessageFor turns the codes
 * into localized strings taken from the application context.
 */
package unnamed;

import android.text.TextUtils;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;
import com.netease.bluebox.api.ApiService;
import com.netease.bluebox.api.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import retrofit.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class ErrorReporter implements MessageCallback, Action1<Throwable> {

    /**
     * Tag passed as the first argument of every callback. It stays 0 when the no-argument
     * constructor is used.
     */
    private int sourceId = 0;

    @Override
    public void call(Throwable throwable) {
        handleError(throwable);
    }

    public ErrorReporter() {}

    public ErrorReporter(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The order of the instanceof checks matters. SSLHandshakeException is a subclass of
     * SSLException, so it must be tested first or it would be reported as -8.
     */
    public void handleError(Throwable throwable) {
        throwable.printStackTrace();

        if (throwable instanceof ConnectException) {
            onCodeValue(sourceId, -2);
        } else if (throwable instanceof TimeoutException || throwable instanceof SocketTimeoutException) {
            onCodeValue(sourceId, -3);
        } else if (throwable instanceof UnknownHostException) {
            onCodeValue(sourceId, -4);
        } else if (throwable instanceof ApiService.InvalidTokenException) {
            onCodeValue(sourceId, -5);
        } else if (throwable instanceof SSLHandshakeException) {
            // The handshake case is settled asynchronously. The time query runs on the io
            // scheduler and its result arrives on the main thread, so onCodeValue runs after
            // handleError has returned and called onCode.
            Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
              public void call(Subscriber<? super Long> subscriber) {
                    // NTP Sync
                    NtpTimeSync ntpSync = new NtpTimeSync();
                    // Emits 0 when the query fails. The consumer below treats 0 as unknown time
                    // and reports -7, not a clock error.
                    if (ntpSync.requestTime("cn.pool.ntp.org", 300)) {
                        subscriber.onNext(ntpSync.getNtpTime());
                    } else {
                        subscriber.onNext(0L);
                    }
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {

                @Override
                public void call(Long timeNetwork) {
                    long timeSystem = System.currentTimeMillis();
                    // local clock more than 30 days away from the NTP time
                    if ((timeNetwork > 0) && ((timeSystem - timeNetwork < -2592000000L)
                            || (timeSystem - timeNetwork > 2592000000L))) {
                        // Example: a local clock 40 days behind gives a difference of
                        // -3,456,000,000 ms, which is below the lower bound, so -6 is reported. A
                        // skew of 2 days gives -7.
                        onCodeValue(sourceId, -6);
                    } else {
                        onCodeValue(sourceId, -7);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable ntpError) {
                    // Reached only if the time query observable itself errors.
                    onCodeValue(sourceId, -1);
                }
            });
        } else if (throwable instanceof SSLException) {
            onCodeValue(sourceId, -8);
        } else if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            Response response;
            try {
                // Parses the error body as the shared Response type. A body that is not valid JSON
                // throws IOException, and the report falls back to the HTTP status, for example
                // 502.
                response = ApiService.getInstance().mapper.readValue(e.response().errorBody().string(), Response.class);
                // 如果解析成功，把错误信息展示给用户
                if (! TextUtils.isEmpty(response.mMessage)) {
                    onCodeMessage(sourceId, response.mMessage);
                } else {
                    // 如果messahe也是空的，则回退到展示错误码
                    onCodeValue(sourceId, e.code());
                }
            } catch (IOException e2) {
                onCodeValue(sourceId, e.code());
            }
        } else {
            onCodeValue(sourceId, -1);
        }
        // Runs for every branch, including the SSL handshake path, where it runs before that
        // path's code is delivered.
        onCode(sourceId);
    }

    @Override
    public String getMessageFor(int code) {
        // The negative codes are the local ones that handleError produces. Any other value, such
        // as an HTTP status, takes the default branch.
        switch (code) {
            case -2:
                return getStringRes(R.string.error_network_connect);
            case -3:
                return getStringRes(R.string.error_network_timeout);
            case -4:
                return getStringRes(R.string.error_ip_parse);
            case -6:
                return getStringRes(R.string.error_local_time_error);
            case -8:
                return getStringRes(R.string.error_ssl_error);
            case -7:
                return getStringRes(R.string.error_ssl_shakehand_error);
            case -1:
                return getStringRes(R.string.error_unknown);
            case -5:
                return getStringRes(R.string.alert_error_token_invalid);
            // Example: code 500 gives the server-error string followed by "[500]".
            default:
                return getStringRes(R.string.error_network_server)
                        + "[" + code + "]";
        }
    }

    /**
     * Does nothing here. Subclasses override it to react once per handled error, whatever the
     * code.
     */
    @Override
    public void onCode(int sourceId) {}

    private String getStringRes(int resId) {
        return AppContext.getInstance().getString(resId);
    }

}
