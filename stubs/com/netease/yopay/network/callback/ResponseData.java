// Stand-in for the pay SDK's response (com.netease.yopay.network.callback.ResponseData; the maker's pay
// SDK, not served): HTTP status and the decoded body.
package com.netease.yopay.network.callback;

public class ResponseData<T> {

    private final int statusCode;
    private final T data;

    public ResponseData(int statusCode, T data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 200 && data != null;
    }

    public T getData() {
        return data;
    }
}
