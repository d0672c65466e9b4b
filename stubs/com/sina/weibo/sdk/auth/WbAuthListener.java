// Stand-in for the Weibo SDK's sign-in listener: hears Weibo's sign-in answer.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void onCancel();

    void onFailure(String message);
}
