package com.wellebex.servicegmu.rpc.https;

import com.wellebex.servicegmu.RpcManager;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * OkHttp's default check; a request sent to a gateway IP passes too when the certificate is the
 * gateway host's (RpcManager.LightBaseHost).
 */
public class HttpsHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(hostname, session)
                || OkHostnameVerifier.INSTANCE.verify(RpcManager.LightBaseHost, session);
    }
}
