// Stand-in for the pay SDK's JSON callback (com.netease.yopay.network.callback.JsonResponseCallback; the
// maker's pay SDK, not served): gets the response of a request, its body of the given type.
package com.netease.yopay.network.callback;

import com.fasterxml.jackson.core.type.TypeReference;

public abstract class JsonResponseCallback<T> {

    private final TypeReference<T> type;

    public JsonResponseCallback(TypeReference<T> type) {
        this.type = type;
    }

    public TypeReference<T> getType() {
        return type;
    }

    protected abstract void onResponse(ResponseData<T> response);

    public void deliver(ResponseData<T> response) {
        onResponse(response);
    }
}
