package com.wellebex.logcollector.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorParams {

	/**
	 * The device id under "UDID": the framework's device UUID.
	 */
	public static JSONObject getHSUDID(Context context) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("UDID", AppConfig.getDeviceUUID());
		return result;
	}
}
