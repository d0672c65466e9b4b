package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.util.Map;

/** What every rpc request builder takes: the url and the headers; build() gives the call. */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Map<String, String> headers;
    protected int id;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public abstract RequestCall build();
}
