/*
 * Starts a WeChat payment from order fields held in a JSONObject, through the WeChat SDK's IWXAPI.
 * The first getInstance call creates the shared IWXAPI on the current activity and passes it, by
 * reflection, to a static setWXAPI method on the WXPayEntryActivity class under the app-id
 * package. pay passes the callback to that class's setPluginCallback in the same way, then builds
 * and sends a PayReq. Null params and missing fields are reported to the callback as error 10002.
 */
package com.wellebex.paygmu.wxpay;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class WxpayManager {

	private static WxpayManager instance = null;
	/**
	 * Created once, on the first getInstance call, and shared by every later pay call.
	 */
	public static IWXAPI wxapi = null;
	public static IPluginCallback mPluginCallback =null;
	/**
	 * Becomes true only when registerApp succeeds, so a false result leaves it false and the next
	 * pay call tries to register again.
	 */
	private Boolean registerResult = false;

	private WxpayManager() {
	}

	public static WxpayManager getInstance() {
		if (instance == null) {
			wxapi = WXAPIFactory.createWXAPI(HybridCore.getInstance().getPageManager().getCurrentActivity(), null);
			String classname = AppConfig.getAppId() + ".wxapi.WXPayEntryActivity";

			try {
				Class<?> clazz = Class.forName(classname);
				Method method = clazz.getMethod("setWXAPI",IWXAPI.class);
				// The method is static, so the target is null. If the class or method is absent,
				// the error is only printed and the instance is still created.
				method.invoke(null,wxapi);
			}catch (Exception e){
				e.printStackTrace();
			}
			instance = new WxpayManager();
		}
		return instance;
	}

	/**
	 * 微信支付
	 * 
	 */
	public void pay(JSONObject params,IPluginCallback pluginCallback) {

		mPluginCallback = pluginCallback;

		String classname = AppConfig.getAppId() + ".wxapi.WXPayEntryActivity";
		try {
			Class<?> clazz = Class.forName(classname);
			Method method = clazz.getMethod("setPluginCallback",IPluginCallback.class);
			method.invoke(null,mPluginCallback);
		}catch (Exception e){
			e.printStackTrace();
		}

		if(params != null) {

			try {
				PayReq req = new PayReq();
				//服务返回信息
				req.appId = params.optString("appid","");
				req.partnerId = params.optString("partnerid", "");
				req.prepayId = params.optString("prepayid", "");
				req.nonceStr = params.optString("noncestr", "");
				req.timeStamp = params.optString("timestamp", "");
				req.packageValue = params.optString("package", "");
				req.sign = params.optString("sign", "");

				if(!registerResult) {
					registerResult = wxapi.registerApp(req.appId);
				}

				// A request is rejected when any of the seven fields is empty, so only a complete
				// request is sent.
				if (TextUtils.isEmpty(req.appId)
						|| TextUtils.isEmpty(req.partnerId)
						|| TextUtils.isEmpty(req.prepayId)
						|| TextUtils.isEmpty(req.nonceStr)
						|| TextUtils.isEmpty(req.timeStamp)
						|| TextUtils.isEmpty(req.packageValue)
						|| TextUtils.isEmpty(req.sign)) {
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[orderInfo]");
					}
					return;
				}

				wxapi.sendReq(req);

			}catch (Exception e){
						e.printStackTrace();
			}

		}else{
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[orderInfo]");
			}
		}

	}

}
