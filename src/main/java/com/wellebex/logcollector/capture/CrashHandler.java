package com.wellebex.logcollector.capture;

import android.content.Context;

import com.wellebex.logcollector.utils.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process's uncaught-exception handler: it saves the crash (record and stack trace) with
 * LogFileStorage for the next upload, then hands on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler sInstance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler(Context c) {
		mContext = c.getApplicationContext();
	}

	public static synchronized CrashHandler getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new CrashHandler(c);
		}
		return sInstance;
	}

	public void init() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String crashTime = System.currentTimeMillis() + "";
		JSONObject crashInfo = fomatCrashInfo(ex.getClass().getName(), crashTime);
		try {
			crashInfo.put("crashSource", "native");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		LogFileStorage.getInstance(mContext).saveLogFile2Internal(crashTime, crashInfo);
		LogFileStorage.getInstance(mContext).saveLogFile(crashTime, trace.toString());
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * The crash record: its type and time with the device and app facts.
	 */
	public JSONObject fomatCrashInfo(String crashType, String crashTime) {
		JSONObject info = new JSONObject();
		try {
			info.put("crashType", crashType);
			info.put("crashTime", crashTime);
			info.put("appName", Utility.getAppName(mContext));
			info.put("buildNo", Utility.getVersionCode(mContext));
			info.put("model", Utility.getSystemModel());
			info.put("brand", Utility.getBrand());
			info.put("sysInfo", Utility.getSystemVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
