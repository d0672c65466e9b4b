package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a page's JS call: success with data, or failure with an error code and message.
 */
public interface IPluginCallback {

    void sendSuccessInfoJavascript(JSONObject json);

    void sendSuccessInfoJavascript(JSONArray json);

    void sendFailInfoJavascript(JSONObject resultData, String errorCode, String errorMsg);
}
