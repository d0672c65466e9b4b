// Stand-in for the DingTalk share SDK's IDDShareApi implementation. DingTalk counts as installed when the device has
// its package (com.alibaba.android.rimet), and as supporting shares from version 2.7 on; a share goes to it as an
// Intent for that package (nothing is sent when it is absent); its answer is read from the Intent it sends back to
// the app's ddshare.DDShareActivity.
package com.android.dingtalk.share.ddsharemodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DDShareApiImpl implements IDDShareApi {
    static final String DD_PACKAGE = "com.alibaba.android.rimet";
    static final String ACTION_SHARE = "com.android.dingtalk.share.ACTION_SHARE";

    private final Context mContext;
    private final String mAppId;

    DDShareApiImpl(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    private PackageInfo getDDPackage() {
        try {
            return mContext.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean isDDAppInstalled() {
        return getDDPackage() != null;
    }

    @Override
    public boolean isDDSupportAPI() {
        PackageInfo info = getDDPackage();
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(info == null || info.versionName == null ? "" : info.versionName);
        if (!m.find()) {
            return false;
        }
        int major = Integer.parseInt(m.group(1));
        return major > 2 || (major == 2 && Integer.parseInt(m.group(2)) >= 7);
    }

    @Override
    public boolean sendReq(SendMessageToDD.Req req) {
        if (!isDDAppInstalled()) {
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        extras.putString("dd_app_id", mAppId);
        extras.putString("dd_caller_package", mContext.getPackageName());
        Intent intent = new Intent(ACTION_SHARE).setPackage(DD_PACKAGE).putExtras(extras);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra("dd_err_code")) {
            return false;
        }
        SendMessageToDD.Resp resp = new SendMessageToDD.Resp();
        resp.fromBundle(intent.getExtras());
        handler.onResp(resp);
        return true;
    }
}
