/*
 * Signs in with Sina Weibo and reports the token to a JS callback. The constructor reads
 * weibo_appKey from the share GMU config and, only when it is set, installs WbSdk and creates the
 * WbAuthHandler; without it login and handleOnActivityResult do nothing. login stores the callback
 * and starts authorization, whose result the hosting activity must pass to handleOnActivityResult
 * so weiboAuthListener fires.
 */
package com.wellebex.sharegmu.login;

import android.app.Activity;
import android.content.Intent;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.sharegmu.widget.SinaWeiboShareWidget;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthHandler;
import com.sina.weibo.sdk.auth.WbAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博登录：授权结果通过 onActivityResult 交给 handleOnActivityResult。
 */
public class WeiboLogin {
    private static final String TAG = WeiboLogin.class.getSimpleName();

    private WbAuthHandler mAuthHandler = null;
    private IPluginCallback mPluginCallback = null;// 回调

    /**
     * Leaves mAuthHandler null, so only isWeiboInstalled has any effect.
     */
    public WeiboLogin() {
    }

    public WeiboLogin(Activity activity) {
        // 获取应用配置文件信息
        JSONObject appIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
        String appKey = appIdConfig.optString("weibo_appKey");
        // optString yields an empty string for a missing key, so an absent and an empty key both
        // skip setup.
        if (appKey.length() > 0) {
            WbSdk.install(activity, new AuthInfo(activity, appKey, SinaWeiboShareWidget.REDIRECT_URL, SinaWeiboShareWidget.SCOPE));
            mAuthHandler = new WbAuthHandler(activity);
        }
    }

    public boolean isWeiboInstalled(Activity activity) {
        return WbSdk.isWbInstall(activity);
    }

    /**
     * 登录微博
     */
    public void login(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
        if (mAuthHandler != null) {
            mAuthHandler.authorize(weiboAuthListener);
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAuthHandler != null) {
            mAuthHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博授权回调监听
     */
    private WbAuthListener weiboAuthListener = new WbAuthListener() {
        @Override
        public void onSuccess(Oauth2AccessToken token) {
            try {
                JSONObject returnData = new JSONObject();
                returnData.put("openId", token.getUid());
                returnData.put("accessToken", token.getToken());

                JSONObject result = new JSONObject();
                // Sent as result holding openId and accessToken, the uid and token of the granted
                // authorization.
                result.put("result", returnData);

                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(result);// 回调前端js登录回调方法，以便改变页面显示状态
                }
            } catch (JSONException e) {
                e.printStackTrace();

                if (mPluginCallback != null) {
                    // A JSON build failure is reported with code 10004 and the exception message.
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(String message) {
            LogUtils.e(TAG, "weibo login failed: " + message);
        }
    };
}
