/*
 * Logs in with WeChat and delivers either the raw authorization code or the user's profile to
 * JavaScript through an IPluginCallback. The constructor reads wechat_appKey and wechat_appSecret
 * from the "share" config into static fields and creates and registers an IWXAPI when the key is
 * non-empty. login stores the callback in a static field and sends an authorization request if
 * WeChat is installed. The code comes back through the static callBackFromWXEntryActivity. Without
 * a configured secret it passes the code to JavaScript. With one, it calls getAccessToken, which
 * exchanges the code on a new thread and then calls getUserInfo, which fetches the profile on
 * another thread.
 */
package com.wellebex.sharegmu.login;

import android.app.Activity;
import android.widget.Toast;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.HttpManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLogin {
    private IWXAPI api = null;
    /**
     * Static so that the static entry callback can reach the config, keys and plugin callback;
     * each new instance or login overwrites them.
     */
    private static JSONObject mAppIdConfig = null;
    private static String WX_APPID = null;
    private static String WX_APPSECRET = null;

    private static IPluginCallback mPluginCallback = null;// 回调

    public WeiXinLogin(Activity activity) {

        try {
            // Always true in a new instance, so every construction reloads the config and the
            // static keys.
            if (api == null) {
                // 获取应用配置文件信息
                mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();

                // The key must be present and non-empty. The secret is read with optString, so a
                // missing secret becomes "".
                if (mAppIdConfig != null && mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0) {
                    WX_APPID = mAppIdConfig.optString("wechat_appKey");
                    WX_APPSECRET = mAppIdConfig.optString("wechat_appSecret");
                    api = WXAPIFactory.createWXAPI(activity, WX_APPID,true);
                    api.registerApp(WX_APPID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isWXAppInstalled(){
        // Returns false when no api was created, for example when no key is configured.
        if(api != null){
            return  api.isWXAppInstalled();
        }
        return false;
    }

    /**
     * 登录微信
     */
    public void login(Activity activity, IPluginCallback pluginCallback) {
        // Stored even when api is null, in which case no request is sent and no reply follows.
        mPluginCallback = pluginCallback;

        if (api != null) {

            if (!api.isWXAppInstalled()) {
                Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
            } else {

                // The request asks for the snsapi_userinfo scope and carries a fixed state string;
                // the resulting code reaches callBackFromWXEntryActivity.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wx_login_duzun";
                api.sendReq(req);
            }
        }
    }

    public static void callBackFromWXEntryActivity(String code) {

        // Does nothing until a WeiXinLogin has been constructed and loaded the config.
        if (mAppIdConfig != null) {

            // Only the key's presence is tested, so a configured but empty secret still takes the
            // server-exchange path.
            if (mAppIdConfig.has("wechat_appSecret")) {// 含有SECRECT，下边获取accessToken和userInfo的操作在SDK做

                getAccessToken(code);

            } else {// 无SECRET，下边操作在前端做

                try {
                    JSONObject returnData = new JSONObject();
                    JSONObject result = new JSONObject();
                    // JavaScript receives {"result":{"code":...}} and completes the exchange
                    // itself.
                    returnData.put("code", code);// 生成的临时授权码

                    result.put("result", returnData);

                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(result);// 回调前端js登录回调方法，以便改变页面显示状态
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 获取openid & accesstoken
     */
    public static void getAccessToken(String code) {
        try {
            // The appid, secret and code are concatenated into the query string as they are,
            // without encoding.
            final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WX_APPID + "&secret="+ WX_APPSECRET + "&code=" + code + "&grant_type=authorization_code";

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject resut = (JSONObject) HttpManager.syncGet(url);
                    // optInt gives 0 when "errcode" is absent, so a successful token response,
                    // which has no errcode, passes this check.
                    if (resut != null && resut.optInt("errcode") == 0) {
                        // 通过openid & accesstoken 获取用户信息
                        getUserInfo(resut.optString("access_token"), resut.optString("openid"));
                    } else if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + resut);
                    }
                }
            });

            thread.start();
        } catch (Exception e) {
            e.printStackTrace();

            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    public static void getUserInfo(String accessToken, String openID) {
        try {
            // Built the same way as the token URL, with the token and openid inserted as they are.
            final String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openID;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject resut = (JSONObject) HttpManager.syncGet(url);
                    // As with the token step, a missing errcode is treated as success.
                    if (resut != null && resut.optInt("errcode") == 0) {
                        try {
                            JSONObject returnData = new JSONObject();
                            JSONObject result = new JSONObject();
                            returnData.put("openId", openID);
                            returnData.put("userName", resut.optString("nickname"));
                            returnData.put("userHeadPic", resut.optString("headimgurl"));
                            returnData.put("unionid", resut.optString("unionid"));
                            // Beyond the fields sent for QQ, the payload adds unionid; raw holds
                            // the full profile response.
                            returnData.put("raw", resut);

                            result.put("result", returnData);

                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(result);// 回调前端js登录回调方法，以便改变页面显示状态
                            }

                        } catch (JSONException e) {
                            // A JSONException here is only printed, so JavaScript gets no reply in
                            // that case.
                            e.printStackTrace();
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
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }
}
