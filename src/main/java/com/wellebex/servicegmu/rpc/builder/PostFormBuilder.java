/*
 * build turns the params map into an url-encoded form body and makes a POST call with the
 * builder's url, headers and id.
 */
package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

import java.util.Map;

import okhttp3.FormBody;

/** POSTs the params as an url-encoded form. */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private Map<String, String> params;

    public PostFormBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public RequestCall build() {
        FormBody.Builder form = new FormBody.Builder();
        // Without params the form is empty, but it is still sent as the POST body.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Entries are added in the map's iteration order, and FormBody encodes each key
                // and value.
                form.add(param.getKey(), param.getValue());
            }
        }
        return new OkHttpRequest(url, headers, id, "POST", form.build()).build();
    }
}
