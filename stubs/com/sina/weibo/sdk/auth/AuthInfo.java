// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope sent with each request.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class AuthInfo {
    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("wb_app_key", mAppKey);
        bundle.putString("wb_redirect_url", mRedirectUrl);
        bundle.putString("wb_scope", mScope);
        return bundle;
    }
}
