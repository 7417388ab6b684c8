// Stand-in for the pay SDK's request description (com.netease.yopay.network.request.RequestParams; the
// maker's pay SDK, not served): the path, the body or query parameters and the method of one request.
package com.netease.yopay.network.request;

import java.util.Map;

public class RequestParams {

    private final String url;
    private final Object body;
    private final Map<String, String> params;
    private final boolean post;

    private RequestParams(Builder builder) {
        url = builder.url;
        body = builder.body;
        params = builder.params;
        post = builder.post;
    }

    public String getUrl() {
        return url;
    }

    public Object getBody() {
        return body;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isPost() {
        return post;
    }

    public static class Builder {

        private String url;
        private Object body;
        private Map<String, String> params;
        private boolean post;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder post() {
            post = true;
            return this;
        }

        public Builder get() {
            post = false;
            return this;
        }

        public RequestParams build() {
            return new RequestParams(this);
        }
    }
}
