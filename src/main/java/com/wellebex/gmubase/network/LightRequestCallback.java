/*
 * Receives one request's result as a JSONObject through onResult.
 */
package com.wellebex.gmubase.network;

import org.json.JSONObject;

public interface LightRequestCallback {
    void onResult(JSONObject result);
}
