// Stand-in for the WeChat open SDK's WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXAPIImpl(context, appId);
    }

    /**
     * checkSignature is ignored here, unlike the WeChat SDK, which uses it to decide whether to
     * check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPIImpl(context, appId);
    }
}
