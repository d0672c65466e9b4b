// Stand-in for the Weibo SDK's access token: the user id and token from Weibo's sign-in answer.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
    private final String mUid;
    private final String mToken;

    public Oauth2AccessToken(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }
}
