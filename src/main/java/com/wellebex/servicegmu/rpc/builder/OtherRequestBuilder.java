package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import okhttp3.RequestBody;

/** PUT, DELETE or PATCH; PUT and PATCH send an empty body, as OkHttp wants one for them. */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {
    private String method;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    @Override
    public RequestCall build() {
        RequestBody body = RpcManager.METHOD.DELETE.equals(method) ? null : RequestBody.create(null, new byte[0]);
        return new OkHttpRequest(url, headers, id, method, body).build();
    }
}
