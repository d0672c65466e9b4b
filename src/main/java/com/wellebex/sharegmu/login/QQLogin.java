/*
 * Logs in with QQ through the Tencent SDK, then fetches the user's profile from QQ's Graph
 * endpoint and sends the result to JavaScript through an IPluginCallback. The constructor reads
 * qq_appId from the "share" config and creates a Tencent instance only if that value is non-empty.
 * login stores the callback and starts the SDK login unless a session is already valid. The host
 * activity must forward its results to handleOnActivityResult so the SDK reaches qqLoginListener.
 * On completion, the listener makes a blocking HTTP GET on a new thread and sends either a success
 * payload or failure code 10004.
 */
package com.wellebex.sharegmu.login;

import android.app.Activity;
import android.content.Intent;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.HttpManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin {
    /**
     * Kept after construction because the login listener reads qq_appId from it again.
     */
    private JSONObject mAppIdConfig = null;

    private Tencent mTencent = null;
    private IPluginCallback mPluginCallback = null;// 回调

    public QQLogin(Activity activity) {

        // Always true in a fresh instance. If qq_appId is missing or empty, or reading the config
        // throws JSONException, mTencent stays null.
        if (mTencent == null) {
            try {
                // 获取应用配置文件信息
                mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
                if (mAppIdConfig.has("qq_appId") && mAppIdConfig.getString("qq_appId").length() > 0) {
                    String qqID = mAppIdConfig.getString("qq_appId");
                    // Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。
                    // 其中APP_ID是分配给第三方应用的appid，类型为String。
                    mTencent = Tencent.createInstance(qqID, activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录QQ
     */
    public void login(Activity activity, IPluginCallback pluginCallback) {
        try {
            // The callback is stored before the session check, so it is replaced even when no
            // login is started.
            mPluginCallback = pluginCallback;

            // With an already valid session no login call is made and no reply is sent. A null
            // mTencent raises an exception that the catch below only prints.
            if (!mTencent.isSessionValid()) {
                mTencent.login(activity, "get_simple_userinfo", qqLoginListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * QQ登录回调监听
     */
    private IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object object) {
            try {
                // 获取Openid、accesstoken等
                final JSONObject jsonObject = (JSONObject) object;
                final String openID = jsonObject.optString("openid");
                final String accessToken = jsonObject.optString("access_token");
                final String appID = mAppIdConfig.getString("qq_appId");

                // syncGet blocks, so the profile request runs on its own thread, and the plugin
                // callback is invoked from that worker thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 获取用户信息
                        JSONObject resut = (JSONObject) HttpManager.syncGet("https://graph.qq.com/user/get_user_info?openid="
                                                                                + openID
                                                                                + "&access_token="
                                                                                + accessToken
                                                                                + "&appid="
                                                                                + appID);
                        // optInt returns 0 when "ret" is absent, so a response with no ret field
                        // also counts as success. A null response goes to the failure branch with
                        // "null" in the message.
                        if (resut != null && resut.optInt("ret") == 0) {
                            try {
                                JSONObject returnData = new JSONObject();
                                returnData.put("openId", openID);
                                returnData.put("userName", resut.optString("nickname"));
                                returnData.put("userHeadPic", resut.optString("figureurl_qq_2"));
                                returnData.put("raw", resut);

                                // JavaScript receives {"result":{openId, userName, userHeadPic,
                                // raw}}, where raw is the full profile response.
                                JSONObject resultj = new JSONObject();
                                resultj.put("result", returnData);

                                if (mPluginCallback != null) {
                                    mPluginCallback.sendSuccessInfoJavascript(resultj);// 回调前端js登录回调方法，以便改变页面显示状态
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (mPluginCallback != null) {
                                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                                }
                            }
                        } else if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + resut);
                        }
                    }
                });

                thread.start();

            } catch (Exception e) {
                e.printStackTrace();

                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10000", e.getMessage());
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Errors and cancellations are only printed or ignored; the plugin callback is not
            // told about them.
            System.out.println("hjy--onError:  code:" + uiError.errorCode + ", msg:" + uiError.errorMessage + ", detail:"
                               + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
        }
    };

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult; it does nothing when no
        // Tencent instance was created.
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
    }

}
