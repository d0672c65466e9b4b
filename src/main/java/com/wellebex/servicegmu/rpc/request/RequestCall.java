/*
 * Carries one request from its builder to execution. Optional timeouts are stored first. buildCall
 * then derives the OkHttp Call from RpcManager's shared client and the request. getCall is null
 * until buildCall has run, which execute does before handing the call to RpcManager along with the
 * callback.
 */
package com.wellebex.servicegmu.rpc.request;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.callback.Callback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * One request ready to run: timeouts set here apply to this call only; execute hands it to
 * RpcManager, which enqueues getCall().
 */
public class RequestCall {

    private OkHttpRequest okHttpRequest;
    private Call call;
    /**
     * Timeouts in milliseconds; zero or less keeps the shared client's value.
     */
    private long readTimeOut;
    private long writeTimeOut;
    private long connTimeOut;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public Call buildCall() {
        OkHttpClient client = RpcManager.getInstance().getOkHttpClient();
        // A derived client is made only when some timeout is set; readTimeOut(5000) alone changes
        // only the read timeout, and newBuilder keeps the shared client's pool and dispatcher.
        if (readTimeOut > 0 || writeTimeOut > 0 || connTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            if (connTimeOut > 0) builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            client = builder.build();
        }
        // Each buildCall makes a new Call and replaces the stored one, since an OkHttp Call can be
        // executed only once.
        call = client.newCall(okHttpRequest.generateRequest());
        return call;
    }

    public void execute(Callback callback) {
        buildCall();
        RpcManager.getInstance().execute(this, callback);
    }

    public Call getCall() {
        return call;
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }
}
