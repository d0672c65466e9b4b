/*
 * Holds what a builder collected and turns it into an OkHttp Request on demand. build wraps the
 * request in a RequestCall, whose buildCall calls generateRequest.
 */
package com.wellebex.servicegmu.rpc.request;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/** The request a builder made: method, url, headers and body, with the id handed to callbacks. */
public class OkHttpRequest {

    private String url;
    private Map<String, String> headers;
    private int id;
    private String method;
    private RequestBody requestBody;

    public OkHttpRequest(String url, Map<String, String> headers, int id, String method, RequestBody requestBody) {
        this.url = url;
        this.headers = headers;
        this.id = id;
        this.method = method;
        this.requestBody = requestBody;
    }

    public int getId() {
        return id;
    }

    public Request generateRequest() {
        // method and body must agree: OkHttp rejects a body on GET or HEAD and a missing body on
        // POST, PUT or PATCH.
        Request.Builder builder = new Request.Builder().url(url).method(method, requestBody);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addHeader appends rather than replaces, so keys that differ only in case are all
                // sent.
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder.build();
    }

    public RequestCall build() {
        return new RequestCall(this);
    }
}
