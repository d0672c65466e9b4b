// Stand-in for the Weibo SDK's sign-in handler: the request goes to the Weibo app (package com.sina.weibo) as an
// Intent started for a result (a failure when it is absent); the answer is read from the activity result:
// RESULT_OK with "wb_uid" and "wb_access_token", RESULT_CANCELED a cancel, anything else a failure.
package com.sina.weibo.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;

public class WbAuthHandler {
    public static final String ACTION_AUTH = "com.sina.weibo.sdk.ACTION_AUTH";
    public static final int REQUEST_AUTH = 0x5201;

    private final Activity mActivity;
    private WbAuthListener mListener;

    public WbAuthHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(WbAuthListener listener) {
        mListener = listener;
        if (WbSdk.getAuthInfo() == null || !WbSdk.isWbInstall(mActivity)) {
            listener.onFailure("未安装新浪微博");
            return;
        }
        Intent intent = new Intent(ACTION_AUTH).setPackage(WbSdk.WB_PACKAGE).putExtras(WbSdk.getAuthInfo().toBundle());
        mActivity.startActivityForResult(intent, REQUEST_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTH || mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("wb_access_token")) {
            mListener.onSuccess(new Oauth2AccessToken(data.getStringExtra("wb_uid"), data.getStringExtra("wb_access_token")));
        } else {
            mListener.onFailure(data == null ? null : data.getStringExtra("wb_error"));
        }
    }
}
