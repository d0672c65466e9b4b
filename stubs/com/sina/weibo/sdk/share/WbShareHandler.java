// Stand-in for the Weibo SDK's WbShareHandler. The share goes to the Weibo app (package com.sina.weibo) as an Intent
// for that package naming the activity to answer (nothing is sent when it is absent or the app was not registered);
// Weibo answers by starting that activity again, and doResultIntent reads "wb_result" from that Intent
// (RESULT_SUCCESS, RESULT_CANCEL, anything else a failure).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;

public class WbShareHandler {
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.ACTION_SHARE";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Activity mActivity;
    private AuthInfo mAuthInfo;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean registerApp() {
        mAuthInfo = WbSdk.getAuthInfo();
        return mAuthInfo != null;
    }

    public boolean isWbAppInstalled() {
        return WbSdk.isWbInstall(mActivity);
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (mAuthInfo == null || !isWbAppInstalled()) {
            return;
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(WbSdk.WB_PACKAGE)
                .putExtras(mAuthInfo.toBundle()).putExtras(message.toBundle())
                .putExtra("wb_answer_to", new ComponentName(mActivity, mActivity.getClass()));
        mActivity.startActivity(intent);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null) {
            return;
        }
        int result = intent.getIntExtra("wb_result", RESULT_FAIL);
        if (result == RESULT_SUCCESS) {
            callback.onWbShareSuccess();
        } else if (result == RESULT_CANCEL) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
