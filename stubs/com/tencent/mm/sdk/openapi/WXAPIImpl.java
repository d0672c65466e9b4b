// Stand-in for the WeChat open SDK's IWXAPI implementation. WeChat counts as installed when the device has its
// package (com.tencent.mm); a request goes to it as an Intent for that package (nothing is sent when it is absent);
// WeChat's answer is read from the Intent it sends back to the app's wxapi activity. As a billing stand-in it answers
// every PayReq itself, unpaid (user cancel), to <app package>.wxapi.WXPayEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIImpl implements IWXAPI {
    public static final String WX_PACKAGE = "com.tencent.mm";
    public static final String ACTION_REQUEST = "com.tencent.mm.sdk.ACTION_REQUEST";

    private final Context mContext;
    private String mAppId;

    WXAPIImpl(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        mAppId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        extras.putString("wx_app_id", mAppId);
        extras.putString("wx_caller_package", mContext.getPackageName());
        start(new Intent(ACTION_REQUEST).setPackage(WX_PACKAGE).putExtras(extras));
        if (req instanceof PayReq) {
            PayResp resp = new PayResp();
            resp.transaction = req.transaction;
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.errStr = "用户取消";
            Bundle answer = new Bundle();
            resp.toBundle(answer);
            String pkg = mContext.getPackageName();
            start(new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity").putExtras(answer));
        }
        return true;
    }

    private void start(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null) {
            return false;
        }
        BaseResp resp;
        switch (extras.getInt(BaseReq.KEY_TYPE)) {
            case SendAuth.TYPE:
                resp = new SendAuth.Resp();
                break;
            case SendMessageToWX.TYPE:
                resp = new SendMessageToWX.Resp();
                break;
            case PayReq.TYPE:
                resp = new PayResp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
