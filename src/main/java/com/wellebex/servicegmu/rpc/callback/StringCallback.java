package com.wellebex.servicegmu.rpc.callback;

import okhttp3.Response;

/** Gives the answer's body as text. */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
