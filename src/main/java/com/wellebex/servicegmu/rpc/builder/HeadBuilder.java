/*
 * Builds a HEAD call from the builder's url, headers and id; HEAD has no body, so null is passed.
 */
package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

public class HeadBuilder extends OkHttpRequestBuilder<HeadBuilder> {

    @Override
    public RequestCall build() {
        return new OkHttpRequest(url, headers, id, "HEAD", null).build();
    }
}
