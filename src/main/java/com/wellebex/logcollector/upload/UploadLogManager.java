/*
 * Sends launch records and crash logs to the log gateway from one background HandlerThread. Each
 * public upload call posts a message to a handler on that thread. A TYPE_UPLOAD_ONE_FILE message
 * saves one crash record to disk and uploads it. Any other message fills the static identity
 * fields, posts every pending launch start time, then uploads crash files left in the logs folder.
 * A crash goes up in two steps: the .txt file first, then the .log JSON with the returned file
 * address added. Messages run in order on one looper, so identity fields set by a launch run are
 * ready for any crash message queued after it.
 */
package com.wellebex.logcollector.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.logcollector.LogCollector;
import com.wellebex.logcollector.capture.CrashHandler;
import com.wellebex.logcollector.capture.LogFileStorage;
import com.wellebex.logcollector.utils.CollectorParams;
import com.wellebex.logcollector.utils.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogManager {

	private static UploadLogManager sInstance;
	private Context mContext;
	private volatile Looper mLooper;
	/**
	 * Static and replaced on every no-argument upload call; every handler made here runs on the
	 * looper of mHandlerThread.
	 */
	private static volatile MyLogColloctorHandler mHandler;
	private volatile boolean isRunning = false;
	private static HandlerThread mHandlerThread;
	private static final String TAG = UploadLogManager.class.getName();
	/**
	 * Identity fields stay null until a launch run fills them, which is why the crash path checks
	 * AppID before queuing its record.
	 */
	private static String Model;
	private static String SysInfo;
	private static String UDID;
	private static String FWVersion;
	private static String AppID;
	private static String Platform;
	private static String AppVersion;
	private static String BuildNo;
	private static String AppName;
	private static String mBrand;
	/**
	 * Joined with a FUNCTION_* path and the "loggw" server address, e.g. "/cs/v2/applog" +
	 * "/file/upload/txt" gives "/cs/v2/applog/file/upload/txt".
	 */
	private static final String API_LOG_BASE = "/cs/v2/applog";
	//上传日志接口
	private static final String FUNCTION_SAVE_APPLOG_INFO = "/save_applog_info";
	//上传AppLaunch接口
	private static final String FUNCTION_SAVE_APPLAUNCH_INFO = "/save_applaunch_info";
	//上传文件流接口
	private static final String FUNCTION_FILE_UPLOAD = "/file/upload/txt";
	/**
	 * Launch record rebuilt on each launch run and reused for every pending start time, with only
	 * startTime overwritten between posts.
	 */
	private JSONObject jsonObject;
	/**
	 * The what value for a single crash record; any other what, including the default 0 from
	 * obtainMessage(), triggers a launch run.
	 */
	private static final int TYPE_UPLOAD_ONE_FILE = 2000;

    private UploadLogManager(Context c) {
    	
        // Only the application context is kept, so the singleton holds no reference to the
        // caller's activity or service.
        mContext = c.getApplicationContext();
       
        mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
        mHandlerThread.start();

    }


	public static synchronized UploadLogManager getInstance(Context c) {
        if(sInstance == null) {
            // Later calls return this instance and ignore their context argument.
            sInstance = new UploadLogManager(c);
        }
        
        return sInstance;
    }
	
	public void uploadLogFile() {
		mLooper = mHandlerThread.getLooper();
        // getLooper blocks until the started thread has its looper ready, so the handler is always
        // bound to a live looper.
        mHandler = new MyLogColloctorHandler(mLooper);

        if(mHandlerThread != null && !isRunning) {
            // An obtainMessage() with no arguments has what 0, so this queues a launch run.
            mHandler.sendMessage(mHandler.obtainMessage());
            isRunning = false;
        }
	}

	/**
	 * Creates the thread and the handler if they do not exist yet, then queues one crash record,
	 * after the launch run when none has filled the identity fields yet.
	 */
	public void uploadLogFile(JSONObject jsonObject) {
		if(mHandlerThread == null){
			mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
			mHandlerThread.start();
		}
		mLooper = mHandlerThread.getLooper();
		if(mHandler == null){
			mHandler = new MyLogColloctorHandler(mLooper);
		}
		if(AppID == null){
			// Queued before the crash message, so the launch run fills AppID, UDID and the rest
			// before the crash record is posted.
			mHandler.sendMessage(mHandler.obtainMessage());
		}
		mHandler.sendMessage(mHandler.obtainMessage(TYPE_UPLOAD_ONE_FILE, jsonObject));
	}

	/**
	 * 上传文件流
	 * @param filePath 文件路径
	 * @return
	 *         JSONObject结构
	 *         {
	 *             "err_no"    :错误号
	 *             "data"      :文件地址
	 *          }
	 */
	public JSONObject uploadFileWithToken(Context mContext, String serverFlag, String function, String filePath) throws Exception {
		JSONObject result;
		// A failed token refresh is only printed; the upload below runs in either case with the
		// same parameters.
		if (!LightRequestHelper.checkTokenValid()) {
			try {
				LightRequestHelper.getInstance().syncGetToken();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			JSONObject tempParams = new JSONObject();
			tempParams.put("appVersion", UploadLogManager.AppVersion);
			tempParams.put("udid", UploadLogManager.UDID);
			tempParams.put("platform", "android");


			Map<String, String> requestPropertyMap = new HashMap<String, String>();
			result = HttpManager.upload(mContext, filePath, requestPropertyMap,
					LightRequestHelper.getFlagServer(serverFlag) + function, tempParams);
		} else {

			JSONObject tempParams = new JSONObject();
			tempParams.put("appVersion", UploadLogManager.AppVersion);
			tempParams.put("udid", UploadLogManager.UDID);
			tempParams.put("platform", "android");


			Map<String, String> requestPropertyMap = new HashMap<String, String>();
			result = HttpManager.upload(mContext, filePath, requestPropertyMap,
					LightRequestHelper.getFlagServer(serverFlag) + function, tempParams);
		}

		return result;
	}

	/**
	 * 请求通讯
	 *
	 * @param mContext
	 *            上下文对象
	 * @param params
	 *            请求信息
	 * @param function
	 *            请求路径
	 * @return
	 *         JSONObject结构
	 *         {
	 *             "err_no"    :错误号
	 *          }
	 */
	public JSONObject sendPostWithToken(Context mContext, String serverFlag, String function,
												  JSONObject params, Handler handler) throws Exception{
		JSONObject result;
		if (!LightRequestHelper.checkTokenValid()) {
			try {
				LightRequestHelper.getInstance().syncGetToken();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Copied through its string form so the added keys go into a new object and the
			// caller's params stay unchanged.
			JSONObject tempParams = new JSONObject(params.toString());
			tempParams.put("appId", UploadLogManager.AppID);
			tempParams.put("appVersion", UploadLogManager.AppVersion);
			tempParams.put("udid", UploadLogManager.UDID);
			tempParams.put("platform", "android");
			tempParams.put("timestamp", Utility.getTimeStamp());

			Map<String, String> requestPropertyMap = new HashMap<String, String>();
			result = HttpManager.sendPost(mContext,
					LightRequestHelper.getFlagServer(serverFlag) + function,
					requestPropertyMap, tempParams, null);
		} else {

			JSONObject tempParams = new JSONObject(params.toString());
			tempParams.put("appId", UploadLogManager.AppID);
			tempParams.put("appVersion", UploadLogManager.AppVersion);
			tempParams.put("udid", UploadLogManager.UDID);
			tempParams.put("platform", "android");
			tempParams.put("timestamp", Utility.getTimeStamp());

			Map<String, String> requestPropertyMap = new HashMap<String, String>();
			result = HttpManager.sendPost(mContext,
					LightRequestHelper.getFlagServer(serverFlag) + function,
					requestPropertyMap, tempParams, null);
		}

		return result;
	}

    private final class MyLogColloctorHandler extends Handler {
        public MyLogColloctorHandler(Looper looper) {
            super(looper); 
        }
        
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == TYPE_UPLOAD_ONE_FILE){
        		// Any other payload is ignored, so a message with this what but no JSONObject does
        		// nothing.
        		if(msg.obj != null && (msg.obj instanceof JSONObject)){
        			JSONObject jsonObject = (JSONObject) msg.obj;
					String crashType = jsonObject.optString("crashType","");
					String crashTime = jsonObject.optString("crashTime","");
					String error = jsonObject.optString("error","");
					String crashSource = jsonObject.optString("crashSource","");
					// crashSource is added after formatting, so the stored record carries all four
					// fields checked in LogCollector.uploadJsonException.
					JSONObject crashInfo = CrashHandler.getInstance(mContext).fomatCrashInfo(crashType, crashTime);
					try {
						crashInfo.put("crashSource", crashSource);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// The record goes to a .log file and the error text to a .txt file, both keyed
					// by crashTime; these paths rebuild the same names below.
					boolean logResult = LogFileStorage.getInstance(mContext).saveLogFile2Internal(crashTime,crashInfo);
					boolean handleResult = LogFileStorage.getInstance(mContext).saveLogFile(crashTime,error);
					// When a save fails or the network is down, nothing is sent here; files that
					// were written stay in logs/ for the folder scan of a later launch run.
					if(handleResult && logResult && Utility.isNetworkConnected(mContext)){
						String fileName = "last_crash_"+crashTime;
						File txtFile = new File(mContext.getFilesDir().getAbsolutePath()+"/logs/"+fileName+".txt");
						File logFile = new File(mContext.getFilesDir().getAbsolutePath()+"/logs/"+fileName+".log");
						try {
							// The .txt must upload first because its returned "data" address goes
							// into the posted record as crashFile.
							JSONObject result = uploadFileWithToken(mContext, "loggw", API_LOG_BASE + FUNCTION_FILE_UPLOAD, txtFile.getAbsolutePath());
							if (result != null && result.optInt("err_no",-1) == 0) {
								String logContent = LogFileStorage.getInstance(mContext).fileRead(logFile.getAbsolutePath());
								JSONObject crashInfoNew = new JSONObject(logContent);
								crashInfoNew.put("crashFile", result.getString("data"));
								Log.d("crashFile", result.toString());
								JSONObject logResultNew = sendPostWithToken(mContext, "loggw", API_LOG_BASE + FUNCTION_SAVE_APPLOG_INFO, crashInfoNew, null);
								if (logResultNew != null && logResultNew.optInt("err_no",-1) == 0) {
									// Files are removed only after both requests return err_no 0;
									// any earlier failure leaves them for the next scan.
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(logFile.getAbsolutePath());
									LogFileStorage.getInstance(mContext).deleteUploadLogFile(txtFile.getAbsolutePath());
								}
							}
						}catch (Exception e) {
							// getMessage can be null, so String.valueOf turns it into "null"
							// instead of failing the log call.
							Log.e("UploadLogManager",String.valueOf(e.getMessage()));
						}
					}
				}
			}else {
				JSONObject result;
				SharedPreferences sp;
				SharedPreferences.Editor editor;
				AppID = mContext.getPackageName();
				AppVersion = Utility.getVersionName(mContext);
				BuildNo = Utility.getVersionCode(mContext);

				Model = Utility.getSystemModel();
				mBrand = Utility.getBrand();
				Platform = "android";
				SysInfo = Utility.getSystemVersion();
				try {
					// On a JSONException UDID keeps its earlier value, which may still be null on
					// the first run.
					UDID = CollectorParams.getHSUDID(mContext).getString("UDID");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				AppName = Utility.getAppName(mContext);
				try{
					Class<?> clazz =  Class.forName("com.wellebex.gmubase.manager.ModuleVersion");
					Field version = clazz.getField("version");
					// The field is read by reflection; if the class or field is missing, FWVersion
					// becomes the empty string.
					FWVersion = (String)version.get(clazz);
				} catch (ClassNotFoundException e2) {
					FWVersion = "";
					e2.printStackTrace();
				} catch(Exception e1){
					FWVersion = "";
					e1.printStackTrace();
				}
				// Entries a caller put in LogCollector's map override the values computed above.
				if(LogCollector.getMap().containsKey("UDID")){
					UDID = LogCollector.getMap().get("UDID");
				}
				if(LogCollector.getMap().containsKey("FWVersion")){
					FWVersion = LogCollector.getMap().get("FWVersion");
				}

				jsonObject = new JSONObject();
				try {

					// A non-numeric version code throws here; the broad catch below then skips
					// every launch post for this run.
					jsonObject.put("buildNo", Integer.parseInt(BuildNo));
					jsonObject.put("appName",AppName);
					jsonObject.put("model",Model);
					jsonObject.put("sysInfo",SysInfo);
					jsonObject.put("fwVersion",FWVersion);

					sp = mContext.getSharedPreferences("gmu",Context.MODE_PRIVATE);

					Set<String> tempStartTime = new HashSet<String>((sp.getStringSet("tempStartTime", new HashSet<String>())));
					Iterator<String> it = tempStartTime.iterator();
					// Start times are posted one at a time; each success is removed from the set,
					// and the first failure stops the loop so the rest stay for a later run.
					while (it.hasNext()) {
						String startTime = it.next();
						jsonObject.put("startTime",startTime);
						result = sendPostWithToken(mContext, "loggw",API_LOG_BASE+ FUNCTION_SAVE_APPLAUNCH_INFO,jsonObject,null);
						if (result != null && result.optInt("err_no",-1) == 0) {
							it.remove();
						}else {
							break;
						}
					}
					// Writes back only the start times still unreported; an exception before this
					// point leaves the stored set unchanged.
					editor = sp.edit();
					editor.putStringSet("tempStartTime", tempStartTime);
					editor.apply();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try{

					if(LogFileStorage.getInstance(mContext).FileList(mContext.getFilesDir().getAbsolutePath()+"/logs/", "log") != null){
						int size = LogFileStorage.getInstance(mContext).FileList(mContext.getFilesDir().getAbsolutePath()+"/logs/", "log").size();
						ArrayList<String> fileList = LogFileStorage.getInstance(mContext).FileList(mContext.getFilesDir().getAbsolutePath()+"/logs/", "log");

						for(int i = 0; i < size;i++){
							String filename = fileList.get(i);
							// Turns a log name into its paired text file name by replacing the
							// last extension, e.g. "last_crash_1700.log" becomes
							// "last_crash_1700.txt".
							filename = (filename.substring(0, filename.lastIndexOf(".")))+".txt";

							// A log with no matching text file is skipped, and the loop moves on
							// to the next entry.
							if(LogFileStorage.getInstance(mContext).getLogFile(filename) == null){
								isRunning = false;
							}else {
								result = uploadFileWithToken(mContext, "loggw", API_LOG_BASE + FUNCTION_FILE_UPLOAD, filename);
								if (result != null && result.optInt("err_no",-1) == 0) {
									// Both files are deleted only after the log post succeeds, so a
									// failed post leaves them for the next scan.
									String logContent = LogFileStorage.getInstance(mContext).fileRead(fileList.get(i));
									JSONObject obj = new JSONObject(logContent);
									obj.put("crashFile", result.getString("data"));
									Log.d("crashFile", result.toString());
									JSONObject logResult = sendPostWithToken(mContext,"loggw", API_LOG_BASE + FUNCTION_SAVE_APPLOG_INFO, obj, null);
									if (logResult != null && logResult.optInt("err_no",-1) == 0) {
										LogFileStorage.getInstance(mContext).deleteUploadLogFile(fileList.get(i));
										LogFileStorage.getInstance(mContext).deleteUploadLogFile(filename);
									}
								}else {
									// 上传失败时停止处理剩余文件
									return;
								}
							}
						}

					}

				}  catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even when a failed upload leaves the loop by return.
					isRunning = false;
				}

        	}
        }
    }



 
}
