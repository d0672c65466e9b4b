// Stand-in for the QQ open SDK's Tencent class. QQ counts as installed when the device has its package
// (com.tencent.mobileqq); sign-in and shares go to it as Intents for that package started for a result (an error
// answer when it is absent), and its answer is read from the activity result: RESULT_OK with "qq_response" (a JSON
// object) or "qq_error_code"/"qq_error_message", anything else a cancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.ACTION_LOGIN";
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.ACTION_SHARE_TO_QQ";
    public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.ACTION_SHARE_TO_QZONE";
    public static final int REQUEST_LOGIN = 0x5101;
    public static final int REQUEST_SHARE_TO_QQ = 0x5102;
    public static final int REQUEST_SHARE_TO_QZONE = 0x5103;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return TextUtils.isEmpty(appId) ? null : new Tencent(appId);
    }

    /** No session is kept: every sign-in goes through the QQ app. */
    public boolean isSessionValid() {
        return false;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        return request(activity, new Intent(ACTION_LOGIN).putExtra("qq_scope", scope), REQUEST_LOGIN, listener) ? 0 : -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        request(activity, new Intent(ACTION_SHARE_TO_QQ).putExtras(params), REQUEST_SHARE_TO_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        request(activity, new Intent(ACTION_SHARE_TO_QZONE).putExtras(params), REQUEST_SHARE_TO_QZONE, listener);
    }

    private boolean request(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "未安装QQ", QQ_PACKAGE));
            return false;
        }
        intent.setPackage(QQ_PACKAGE).putExtra("qq_app_id", mAppId);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE_TO_QQ
                && requestCode != REQUEST_SHARE_TO_QZONE)) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int code = data.getIntExtra("qq_error_code", 0);
        String response = data.getStringExtra("qq_response");
        if (code != 0 || response == null) {
            listener.onError(new UiError(code, data.getStringExtra("qq_error_message"), response));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), response));
        }
        return true;
    }
}
