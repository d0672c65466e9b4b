/*
 * Stateless static helpers that answer questions about the app package, the build and the device
 * from Android APIs and the file system; nothing is cached between calls.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;

public class BaseTool {

    /**
     * Milliseconds since the epoch, written as a decimal string.
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getAppVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package is not found.
            return "";
        }
    }

    /**
     * A value of the application's meta-data, as text; null when absent.
     */
    public static String getApplicationMetaData(Context context, String name, String type) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(name)) {
                return null;
            }
            Object value = metaData.get(name);
            // Any value type comes back as its toString, so integer meta-data 3 becomes "3".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isApkDebugable(Context context) {
        // This tests the FLAG_DEBUGGABLE bit of the application's flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDeviceRoot() {
        // Only checks whether an su file exists at one of three fixed paths; it does not try to
        // run it.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunInEmulator(Context context) {
        // A guess from build properties: a generic fingerprint, "Emulator" in the model, or
        // goldfish or ranchu hardware.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /**
     * A screen at least twice as tall as it is wide.
     */
    public static boolean isZeroBezel(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // 1080x2160 gives 2160 >= 2160, true; 1080x1920 gives false; zero metrics give false
        // through the shortSide check.
        return shortSide > 0 && longSide >= shortSide * 2;
    }
}
