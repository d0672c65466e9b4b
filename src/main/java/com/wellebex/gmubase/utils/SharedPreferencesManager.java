/*
 * Reads and writes the framework's private preferences file through the application context that
 * HybridCore holds, so HybridCore must have its context before any call. Missing keys read as ""
 * or false, and writes are committed synchronously.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * The framework's preferences ("gmu_preferences"), on the application context that HybridCore
 * keeps.
 */
public class SharedPreferencesManager {

    private static final String PREFERENCES_NAME = "gmu_preferences";

    /**
     * The preferences are fetched on each call from HybridCore's context; they are not cached
     * here.
     */
    private static SharedPreferences getPreferences() {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreferenceSaveValue(String key) {
        // A key that was never set reads as "".
        return getPreferences().getString(key, "");
    }

    public static boolean getBooleanPreferenceSaveValue(String key) {
        // A key that was never set reads as false.
        return getPreferences().getBoolean(key, false);
    }

    public static void setPreferenceValue(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Boolean, Integer and Long are stored with their own types; anything else is stored as
        // its toString, so a Float 1.5f is saved as the string "1.5".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value goes to putString as null, which SharedPreferences treats as removing
            // the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes to disk on the calling thread; the returned success flag is ignored.
        editor.commit();
    }
}
