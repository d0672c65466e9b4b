/*
 * Entry point for crash log collection. init records this launch's start time in the "gmu"
 * preferences and installs the crash handler; upload and uploadJsonException then hand work to
 * UploadLogManager. All state is static, so init must run before either upload call, which
 * otherwise only logs a debug message. The shared map lets callers supply values that the upload
 * side uses in place of the ones it computes.
 */
package com.wellebex.logcollector;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.logcollector.capture.CrashHandler;
import com.wellebex.logcollector.upload.UploadLogManager;
import com.wellebex.logcollector.utils.Utility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class LogCollector{
		
	private static final String TAG = LogCollector.class.getName();
	private static LogCollector lInstance;
	private static Context mContext;
	/**
	 * Set once by the first init call that has a non-null context; later init calls do nothing, so
	 * the start time is recorded once per process.
	 */
	private static boolean isInit = false;
	/**
	 * Read by the upload handler: "UDID" and "FWVersion" entries here replace the values it
	 * computes itself.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	public static HashMap<String, String> getMap() {
		return map;
	}

	private LogCollector(){
		
	}
	
	/**
	 * 获取类对象的静态方法
	 * @return
	 */
	public static synchronized LogCollector getInstance(){
		if(lInstance == null){
			lInstance = new LogCollector();
		}
		return lInstance;
	}



	/**
	 * 初始化函数，使用前请调用此方法.
	 * @param c	Context对象
	 */
	public static  void init(Context c){
		if(c != null && !isInit){
			mContext = c;
			// startTime keeps only the latest launch, while tempStartTime collects every launch
			// not yet reported; the upload side removes entries as their posts succeed.
			SharedPreferences sp = mContext.getSharedPreferences("gmu",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			String startTime = System.currentTimeMillis()+"";
			editor.putString("startTime", startTime);
			// The set from getStringSet must not be modified in place, so a copy is changed and
			// written back.
			Set<String> tempStartTime = new HashSet<String>((sp.getStringSet("tempStartTime", new HashSet<String>())));
			tempStartTime.add(startTime);
			editor.putStringSet("tempStartTime", tempStartTime);
			editor.apply();
			CrashHandler crashHandler = CrashHandler.getInstance(c);
			crashHandler.init();
			isInit = true;
		}
	}

	public static void setMap(HashMap<String, String> map) {
		LogCollector.map = map;
	}
	
	/**
	 * 日志上传接口
	 */
	public void upload(){
		if(mContext == null) {
			Log.d(TAG, "please check if init() or not");
		} else if(Utility.isNetworkConnected(mContext)){
			boolean isWifiMode = Utility.isWifiConnected(mContext);
			boolean isWifiOnly = false;
			
			// With isWifiOnly false this condition holds on any connected network, so only the
			// connectivity check above gates the upload.
			if((isWifiOnly && isWifiMode) || !isWifiOnly){
				UploadLogManager.getInstance(mContext).uploadLogFile();
			}
		}
	}
	/**
	 * JSON异常上传接口
	 * @param exObj
	 */
	public void uploadJsonException(JSONObject exObj){
		if(exObj != null){
			// A record missing any of the four fields, or having it empty, is dropped without a
			// log message.
			if(!TextUtils.isEmpty(exObj.optString("crashSource", "")) && !TextUtils.isEmpty(exObj.optString("crashType", ""))
					&& !TextUtils.isEmpty(exObj.optString("crashTime", "")) && !TextUtils.isEmpty(exObj.optString("error",""))){
				if(mContext == null) {
					Log.d(TAG, "please check if init() or not");
				} else{
					UploadLogManager.getInstance(mContext).uploadLogFile(exObj);
				}
			}
		}
	}
	

}
