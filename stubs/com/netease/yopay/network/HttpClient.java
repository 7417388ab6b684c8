// Stand-in for the pay SDK's HTTP client (com.netease.yopay.network.HttpClient; the maker's pay SDK and
// its pay server, not served). Billing stand-in: no order is created here, every request is answered
// on the main thread with a failed response (status 0, no data). Only a test's own call to answer(...)
// may give a path another response.
package com.netease.yopay.network;

import android.os.Handler;
import android.os.Looper;

import com.netease.yopay.network.callback.JsonResponseCallback;
import com.netease.yopay.network.callback.ResponseData;
import com.netease.yopay.network.request.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    private static final HttpClient INSTANCE = new HttpClient();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, ResponseData<?>> answers = new HashMap<>();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** For tests only: the response requests to url get from now on. */
    public synchronized void answer(String url, int statusCode, Object data) {
        answers.put(url, new ResponseData<>(statusCode, data));
    }

    public <T> void send(RequestParams request, final JsonResponseCallback<T> callback) {
        final ResponseData<T> response;
        synchronized (this) {
            @SuppressWarnings("unchecked")
            ResponseData<T> answer = (ResponseData<T>) answers.get(request.getUrl());
            response = answer != null ? answer : new ResponseData<T>(0, null);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.deliver(response);
            }
        });
    }
}
