/*
 * Static, stateless lookups of device, app and network facts for the collector. The context is
 * used only for package, label and connectivity queries; isNetworkConnected ignores it and asks
 * the framework's NetworkManager singleton.
 */
package com.wellebex.logcollector.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;

/**
 * Device and app facts for the collector; network state, time stamp and app version come from the
 * framework.
 */
public class Utility {

	public static boolean isNetworkConnected(Context context) {
		return NetworkManager.getInstance().isNetworkConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// True only when a network is active, connected and of Wi-Fi type; a missing
		// ConnectivityManager or no active network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getTimeStamp() {
		return BaseTool.getTimeStamp();
	}

	public static String getVersionName(Context context) {
		return BaseTool.getAppVersionNumber(context);
	}

	public static String getVersionCode(Context context) {
		try {
			// The version code as text, for example 42 gives "42"; if the app's own package is not
			// found, the result is an empty string.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppName(Context context) {
		// String.valueOf turns the CharSequence label into a String.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
}
