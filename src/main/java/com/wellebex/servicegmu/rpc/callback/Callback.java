package com.wellebex.servicegmu.rpc.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of an rpc request, delivered by RpcManager on the main thread: onError or onResponse,
 * then onAfter.
 */
public abstract class Callback<T> {

    /** A 2xx answer is valid; any other makes RpcManager report "code:message:text" to onError. */
    public boolean validateReponse(Response response, int id) {
        return response.isSuccessful();
    }

    /** Runs on OkHttp's thread before the result is posted. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    public void onAfter(int id) {
    }

    public static Callback CALLBACK_DEFAULT = new Callback() {

        @Override
        public Object parseNetworkResponse(Response response, int id) throws Exception {
            return null;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(Object response, int id) {
        }
    };
}
