/*
 * Turns a JavaScript call into an RPC POST and reports the result back through an IPluginCallback.
 * call first makes sure RpcManager has a base URL and host, loading its config once if needed. It
 * then checks the "path" and "data" params and posts data as JSON through RpcManager.post with an
 * anonymous StringCallback. Each outcome ends in sendSuccessInfoJavascript or
 * sendFailInfoJavascript on mPluginCallback, so setPluginCallback must run before call or every
 * result is dropped.
 */
package com.wellebex.servicegmu.JSAPI;

import android.text.TextUtils;
import android.util.Log;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Receives every result; while it is null each branch still returns normally but nothing
     * reaches the page.
     */
    private IPluginCallback mPluginCallback = null;

    public void setPluginCallback(IPluginCallback callback) {
        mPluginCallback = callback;
    }

    /**
     * Checks run in a fixed order, so a param lacking both keys reports the missing path first.
     * Absent config or keys fail with 10001 and badly shaped values with 10002, each returning at
     * once.
     */
    public void call(JSONObject param) {
        if (TextUtils.isEmpty(RpcManager.LightBaseUrl) || TextUtils.isEmpty(RpcManager.LightBaseHost)) {
            // Config is loaded lazily from the HybridCore context and then checked again; if the
            // URL or host is still empty the call fails with 10001.
            RpcManager.initConfig(HybridCore.getInstance().getContext());
            if (TextUtils.isEmpty(RpcManager.LightBaseUrl) || TextUtils.isEmpty(RpcManager.LightBaseHost)) {
                if ( mPluginCallback != null  ) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "10001[rpcServer]");
                }
                return ;
            }
        }
        if (param == null || param.has("path") == false) {
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[path]");
            }
            return ;
        }

        String path = "";

        String url = param.optString("path", "");
        url = url.trim();
        if ( !param.has("data") ) {
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[data]");
            }
            return ;
        }

        if ( TextUtils.isEmpty(url) ) {
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]");
            }
            return;
        } else if ( !url.contains("/")  ) {
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]");
            }
            return;
        } else {
            // String.split drops trailing empty pieces, so "user/login" gives two parts and
            // passes. "a/b/c" gives three parts and "login/" gives one, and both are rejected.
            String[] p = url.split("/");
            if ( p == null || p.length != 2 ) {
                if ( mPluginCallback != null  ) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[path]");
                }
                return;
            }
            path = url;
        }

        // data param
        JSONObject data = param.optJSONObject("data");
        // optJSONObject returns null when "data" exists but is not an object, such as a string or
        // array, so that case is reported as 10002 rather than as a missing key.
        if ( data == null ) {
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[data]");
            }
            return;
        }

        try {
            RpcManager.post(path, "json", data, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    try {
                        // A message containing ":message:" carries a code and text:
                        // "20003:message:Token expired" splits into code "20003" and message
                        // "Token expired", and any further pieces are ignored.
                        if ( e != null && e.getMessage() != null && e.getMessage().contains(":message:") ) {
                            String code = "";
                            String message = "";
                            String[] tempM = e.getMessage().split(":message:");
                            if ( tempM.length >= 2 ) {
                                code = tempM[0];
                                message = tempM[1];
                            } else {
                                // For "abc:message:" the trailing empty piece is dropped, leaving
                                // code "abc" with an empty message.
                                code = tempM[0];
                            }

                                if ( mPluginCallback != null  ) {
                                    mPluginCallback.sendFailInfoJavascript(null, code, message );
                                }

                        } else {
                            if ( mPluginCallback != null  ) {
                                // Errors without the marker fall back to code 10004 with the raw
                                // exception message appended.
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage() );
                            }
                        }
                    } catch (Exception k) {
                        k.printStackTrace();
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    // An empty body counts as success with an empty JSON object. A non-empty body
                    // must parse as a JSON object or the call fails with 10004.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject result = new JSONObject(response);
                            if ( mPluginCallback != null  ) {
                                mPluginCallback.sendSuccessInfoJavascript(result);
                            }
                        } catch (JSONException e) {
                            Log.e("LightJSAPI", "rpc.call response JSONException:" + e.getMessage());
                            if ( mPluginCallback != null  ) {
                                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage() );
                            }
                        }
                    } else {
                        if ( mPluginCallback != null  ) {
                            mPluginCallback.sendSuccessInfoJavascript( new JSONObject() );
                        }
                    }
                }
            });
        }catch ( Exception e ) {
            // Anything thrown by RpcManager.post itself is reported with 10004, the same code used
            // for unparsable responses.
            Log.e("LightJSAPI", "rpc.call Exception:" + e.getMessage());
            if ( mPluginCallback != null  ) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage() );
            }
        }

    }
}
