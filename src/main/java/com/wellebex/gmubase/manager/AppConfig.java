package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's settings, kept in preferences so that they last across launches.
 */
public class AppConfig {

    private static final String PREFERENCES_NAME = "gmu_app_config";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static SharedPreferences getPreferences() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The value of key, "" when unset.
     */
    public static String getConfig(String key) {
        return getPreferences().getString(key, "");
    }

    public static void setConfig(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getAppId() {
        return HybridCore.getInstance().getContext().getPackageName();
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public static synchronized String getDeviceUUID() {
        String uuid = getPreferences().getString(KEY_DEVICE_UUID, "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            getPreferences().edit().putString(KEY_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }
}
