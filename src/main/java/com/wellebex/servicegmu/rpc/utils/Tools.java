package com.wellebex.servicegmu.rpc.utils;

import com.wellebex.gmubase.network.LightRequestHelper;

public class Tools {

    /**
     * Host and port of an url: "http://host:8080/a?b" gives "host:8080", "https://host/a" gives
     * "host"; a bare "ip:port" comes back as it is. Null for null.
     */
    public static String getHostName(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        String host = start == -1 ? url : url.substring(start + 3);
        for (char c : new char[]{'/', '?', '#'}) {
            int end = host.indexOf(c);
            if (end != -1) {
                host = host.substring(0, end);
            }
        }
        return host;
    }

    /** The gateway signature, as LightRequestHelper signs its own requests. */
    public static String getSignatureJson(String httpMethod, String target, String JSONbody, String CanonicalizedQueryString, String accessKeySecret) {
        return LightRequestHelper.getSignatureJson(httpMethod, target, JSONbody, CanonicalizedQueryString, accessKeySecret);
    }
}
