/*
 * Builds a GET call from the builder's url, headers and id, with no body.
 */
package com.wellebex.servicegmu.rpc.builder;

import com.wellebex.servicegmu.rpc.request.OkHttpRequest;
import com.wellebex.servicegmu.rpc.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        return new OkHttpRequest(url, headers, id, "GET", null).build();
    }
}
