package com.wellebex.gmubase.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens a configured HttpURLConnection for a URL.
 */
public class URLWrapper {

    private URL mUrl;

    public URLWrapper(String url) throws IOException {
        mUrl = new URL(url);
    }

    /**
     * @param proxy             null for a direct connection
     * @param requestProperties request headers, may be null
     * @param contentType       the body's type, may be null
     * @param doInput           whether the answer is read
     * @param sslSocketFactory  for https, null for the default
     * @param hostnameVerifier  for https, null for the default
     * @param body              written as the request body when not null
     */
    public HttpURLConnection openConnection(String method, int timeout, Proxy proxy, Map<String, String> requestProperties,
                                            String contentType, boolean doInput, SSLSocketFactory sslSocketFactory,
                                            HostnameVerifier hostnameVerifier, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? mUrl.openConnection() : mUrl.openConnection(proxy));
        if (connection instanceof HttpsURLConnection) {
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoInput(doInput);
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        return connection;
    }
}
