// Stand-in for the NetEase IM SDK (nimlib): the future its asynchronous calls return.
// The in-process stand-in has its answer at once; the callback is told when it is set.
package com.netease.nimlib.sdk;

public class InvocationFuture<T> {
    private final T result;
    private final int code;

    private InvocationFuture(T result, int code) {
        this.result = result;
        this.code = code;
    }

    public static <T> InvocationFuture<T> success(T result) {
        return new InvocationFuture<>(result, 200);
    }

    public static <T> InvocationFuture<T> failure(int code) {
        return new InvocationFuture<>(null, code);
    }

    public void setCallback(RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        if (code == 200) {
            // Called at once inside setCallback; NIM answers later, after the server replies.
            callback.onSuccess(result);
        } else {
            callback.onFailed(code);
        }
    }
}
