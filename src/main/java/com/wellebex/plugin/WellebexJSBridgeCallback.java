/*
 * Reports a plugin's result back to a web page. Each send method wraps the outcome in a JSON
 * object whose "info" holds the error code and message, then posts it to a Handler on the main
 * looper. That Handler runs LightJSBridge.callbackFromNative in the WebView with the stored
 * callback id. Nothing is sent when the callback id is empty.
 */
package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WellebexJSBridgeCallback implements IPluginCallback {

	/**
	 * Bound to the main looper, so loadUrl runs on the UI thread whichever thread the send methods
	 * are called from.
	 */
	Handler doInUIThread = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 6002) { // 执行javascript.
					try {
						JSONObject	 result = (JSONObject) msg.obj;
						if (mWebView != null) {
							mWebView.loadUrl("javascript:LightJSBridge.callbackFromNative(" + toJsStringLiteral(callbackId) + "," +  result.toString().replace("%", "\\u0025")  + ")");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	};

	private String callbackId;
	private WebView mWebView;

	public WellebexJSBridgeCallback(String cbid, WebView webview) {
		callbackId = cbid;
		mWebView = webview;
	}

	/**
	 * Quotes the id as a JSON string literal and escapes '%' the same way as the result payload.
	 */
	private static String toJsStringLiteral(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	@Override
	public void sendSuccessInfoJavascript(JSONObject json) {

		JSONObject result = new JSONObject();
		try {
			JSONObject info = new JSONObject();
			info.put("error_code", "0");
			info.put("error_message", "success");
			result.put("info", info);
			// An empty object, which serializes as "{}", adds no "data" key, while the JSONArray
			// overload still adds an empty array.
			if (json != null && !json.toString().equals("{}")) {
				result.put("data", json);
			}

			if (!TextUtils.isEmpty(callbackId)) {
				Message msg = Message.obtain();
				msg.what = 6002;
				msg.obj = result;
				doInUIThread.sendMessage(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void sendSuccessInfoJavascript(JSONArray json) {
		JSONObject result = new JSONObject();
		try{
			JSONObject info = new JSONObject();
			info.put("error_code", "0");
			info.put("error_message", "success");
			result.put("info", info);
			if(json != null) {
				result.put("data", json);
			}
			if(!TextUtils.isEmpty(callbackId)) {
				Message msg = Message.obtain();
				msg.what = 6002;
				msg.obj = result;
				doInUIThread.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void sendFailInfoJavascript(JSONObject resultData, String errorCode, String errorMsg) {

		JSONObject result = new JSONObject();
		try{
			JSONObject info = new JSONObject();
			info.put("error_code", errorCode);
			info.put("error_no", errorCode);
			// error_code and error_no carry the same value, and error_info is the text that
			// JSErrors.ERROR_MAP holds for that code.
			info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
			info.put("error_extinfo", errorMsg);
			result.put("info", info);
			if(!TextUtils.isEmpty(callbackId)) {
				Message msg = Message.obtain();
				msg.what = 6002;
				msg.obj = result;
				doInUIThread.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
