/*
 * Bridges page JavaScript calls for sharing, third-party login and checking whether an app is
 * installed. All results go through the static IPluginCallback set by setPluginCallback, which is
 * shared by every instance. When no callback is set, results are dropped. Failures use the codes
 * 10001 (missing parameter), 10002 (bad format) and 10004 (exception, with its message). Each
 * method reads the current Activity from HybridCore's page manager. Share and login results arrive
 * later through ShareManager, the login classes or the activity-result hooks installed here.
 */
package com.wellebex.sharegmu.JSAPI;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.sharegmu.login.QQLogin;
import com.wellebex.sharegmu.login.WeiXinLogin;
import com.wellebex.sharegmu.login.WeiboLogin;
import com.wellebex.sharegmu.manager.ShareManager;
import com.wellebex.sharegmu.widget.IShareCallBack;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI
{
	/**
	 * Static, so the last callback set serves every instance and every later call.
	 */
	private static IPluginCallback mPluginCallback = null;

	public static void setPluginCallback(IPluginCallback callback) {
		mPluginCallback = callback;
	}

	/**
	 * Reads title, content, url, image, type and channel. It resolves an optional bitmap and, for
	 * file shares, checks the path. It then shows the share dialog or shares straight to a
	 * channel. Status 0 is sent at once; status 1 or 2 follows through the share callback. Failure
	 * also travels through sendSuccessInfoJavascript, with status 2.
	 */
	public void share(JSONObject param){
		try {
			String strTitle = null , strContent = null , filePath = null, strUrl = null,channel=null;
			strTitle = param.optString("title");
			strContent = param.optString("content");
			strUrl = param.optString("url");
			filePath = param.optString("image");
			String type = param.optString("type");
			channel = param.optString("channel");
			if(channel != null)
				channel=channel.trim();

			Bitmap bitmap = null;
			//处理icon图片:1.网络 2.gmu图库 3.base64
			if(!TextUtils.isEmpty(filePath)) {
				if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
					bitmap = ImageTool.getImageFromUrl(filePath);
				} else if(filePath.startsWith("base64://")){
					bitmap = ImageTool.base64ToBitmap(filePath.substring("base64://".length()));
				}else {
					bitmap = ImageTool.getImageFromGmuIconFolder(HybridCore.getInstance().getPageManager().getCurrentActivity(), filePath);
				}
			}

			if("file".equals(type)){//文件类型：外存download目录下的路径
				// A leading slash is dropped so the url resolves inside the download folder rather
				// than as an absolute path.
				if(strUrl.startsWith("/")){
					strUrl = strUrl.substring(1);//去掉开头的/
				}
				File downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
				String downloadPath = downloadDir.getCanonicalPath();
				String sharePath = new File(downloadDir, strUrl).getCanonicalPath();
				// Canonical paths resolve ".." and links. A url such as "../x" ends outside the
				// download folder and is rejected with 10002 before any sharing starts.
				if(!sharePath.equals(downloadPath) && !sharePath.startsWith(downloadPath + File.separator)){
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[url]");
					}
					return;
				}
				// The path handed on is rebuilt from the trimmed url string, not taken from the
				// canonical path.
				strUrl = Environment.getExternalStorageDirectory().toString()+ "/download/" + strUrl;
			}

			// Only the presence of the "channel" key picks the branch. A key with an empty value
			// goes to one-click sharing and fails the channel check.
			if(!param.has("channel")){
				//调用GMU分享界面
				ShareManager.getInstance().setShareParams(HybridCore.getInstance().getPageManager().getCurrentActivity(), strTitle, strUrl, strContent, bitmap, type);
				ShareManager.getInstance().showShareDialog();
				// The callback is set after the dialog is shown, so it must be in place before the
				// user picks a target.
				ShareManager.getInstance().setiShareCallBack(new IShareCallBack() {
					@Override
					public void shareSuccess() {
						JSONObject shareJson;
						try {
							shareJson = new JSONObject();
							shareJson.put("status", 1);
							if (null != mPluginCallback) {
								mPluginCallback.sendSuccessInfoJavascript(shareJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void shareFailed() {
						JSONObject shareJson;
						try {
							shareJson = new JSONObject();
							shareJson.put("status", 2);
							if (null != mPluginCallback) {
								mPluginCallback.sendSuccessInfoJavascript(shareJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}else {
				//一键分享
				if(TextUtils.isEmpty(channel) || (
						!channel.equals("dingtalk") &&
								!channel.equals("weixin_timeline") &&
								!channel.equals("weibo") &&
								!channel.equals("qq") &&
								!channel.equals("weixin") &&
								!channel.equals("system")
				)){
					// The channel must be exactly one of dingtalk, weixin_timeline, weibo, qq,
					// weixin or system. The comparison is case-sensitive after trimming.
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[channel]");
					}
					return;
				}
				ShareManager.getInstance().setiShareCallBack(new IShareCallBack() {
					@Override
					public void shareSuccess() {
						JSONObject shareJson;
						try {
							shareJson = new JSONObject();
							shareJson.put("status", 1);
							if (null != mPluginCallback) {
								mPluginCallback.sendSuccessInfoJavascript(shareJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void shareFailed() {
						JSONObject shareJson;
						try {
							shareJson = new JSONObject();
							shareJson.put("status", 2);
							if (null != mPluginCallback) {
								mPluginCallback.sendSuccessInfoJavascript(shareJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// The channel callback is registered before share is called, so an immediate
				// result still reaches it.
				ShareManager.getInstance().share(channel,HybridCore.getInstance().getPageManager().getCurrentActivity(), strTitle, strUrl, strContent, bitmap, type);
			}

			//分享已发起，先直接给h5返回status 0
			JSONObject shareJson = new JSONObject();
			// Sent as soon as sharing starts, whatever happens later.
			shareJson.put("status", 0);
			if (null != mPluginCallback) {
				mPluginCallback.sendSuccessInfoJavascript(shareJson);
			}
		}
		catch (Exception e)
		{
			// Any exception in parsing, path checks or sharing ends the call with 10004 and the
			// exception message.
			if (null != mPluginCallback) {
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Starts QQ, Weibo or WeiXin login by the case-insensitive "type" value. Each login object
	 * receives the plugin callback and reports its own result through it.
	 */
	public void login(JSONObject param){
		try {
			if(param == null || !param.has("type")){
				if(mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
					return;
				}
			}
			String type=param.optString("type");
			// Type is trimmed only for the emptiness check; the later comparisons use the
			// untrimmed value.
			if(TextUtils.isEmpty(type.trim())) {
				if(mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
				}
			}else if("qq".equalsIgnoreCase(type)) {//qq登录
				Activity curActivity= HybridCore.getInstance().getPageManager().getCurrentActivity();

				final QQLogin qqLogin=new QQLogin(curActivity);
				// Forwards the Activity's onActivityResult to the QQ login so the login result
				// returns to it. This happens only when the current Activity is a
				// PageBaseActivity, and it replaces any hook already set there.
				if(curActivity instanceof PageBaseActivity){
					((PageBaseActivity) curActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							qqLogin.handleOnActivityResult(requestCode, resultCode, data);
						}
					});
				}

				qqLogin.login(curActivity,mPluginCallback);
			}
			else if("weibo".equalsIgnoreCase(type)) {//新浪微博登录
				Activity curActivity= HybridCore.getInstance().getPageManager().getCurrentActivity();

				final WeiboLogin weiboLogin=new WeiboLogin(curActivity);
				// Same activity-result forwarding as for QQ, here for the Weibo login.
				if(curActivity instanceof PageBaseActivity){
					((PageBaseActivity) curActivity).setIActivityEvent(new PageBaseActivity.IActivityEvent() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							weiboLogin.handleOnActivityResult(requestCode, resultCode, data);
						}
					});
				}
				weiboLogin.login(mPluginCallback);
			}
			else if("weixin".equalsIgnoreCase(type)) {//微信登录
				Activity curActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();

				// WeiXin login installs no activity-result hook; its result reaches the callback
				// through WeiXinLogin itself.
				WeiXinLogin weiXinLogin =new WeiXinLogin(curActivity);

				weiXinLogin.login(curActivity,mPluginCallback);
			}
			else if(mPluginCallback != null){
					mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]");
			}

		}
		catch (Exception e)
		{
			if (null != mPluginCallback) {
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Valid types are qq, weibo and weixin. Any other non-empty type gives 10002.
	 */
	public void isAppInstalled(JSONObject param){
		try {
			if(param == null || !param.has("type")){
				if(mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
					return;
				}
			}
			String type=param.optString("type");
			if(TextUtils.isEmpty(type.trim())) {
				if(mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]不能为空");
				}
			}else if("qq".equalsIgnoreCase(type)) {//qq是否安装

				Activity curActivity= HybridCore.getInstance().getPageManager().getCurrentActivity();

				PackageManager manager=curActivity.getPackageManager();
				// Flags 0 asks only for basic package info, which is enough to compare package
				// names.
				List<PackageInfo> pinfo=manager.getInstalledPackages(0);
				// 遍历已安装应用，查找QQ包名
				if(pinfo!=null){
					for(int i=0;i<pinfo.size();i++){
						String pn=pinfo.get(i).packageName;
						// QQ is detected by its package name, and the status is the string "true"
						// or "false".
						if(pn.equals("com.tencent.mobileqq")){
							if(mPluginCallback != null)
							{
								JSONObject returnData = new JSONObject();
								returnData.put("status", "true");
								mPluginCallback.sendSuccessInfoJavascript(returnData);
							}
							return;
						}

					}
				}
				//如果都没有找到,返回安装状态是false
				if(mPluginCallback != null)
				{
					JSONObject returnData = new JSONObject();
					returnData.put("status", "false");
					mPluginCallback.sendSuccessInfoJavascript(returnData);
				}
			}
			else if("weibo".equalsIgnoreCase(type)) {//新浪微博是否安装

				Activity curActivity= HybridCore.getInstance().getPageManager().getCurrentActivity();

				// Unlike login, this uses the no-argument constructor and passes the Activity to
				// the check itself.
				WeiboLogin weiboLogin=new WeiboLogin();

				if(mPluginCallback != null)
				{
					JSONObject returnData = new JSONObject();
					// The status holds whatever isWeiboInstalled returns, unlike the QQ branch,
					// which sends strings.
					returnData.put("status", weiboLogin.isWeiboInstalled(curActivity));
					mPluginCallback.sendSuccessInfoJavascript(returnData);
				}
			}
			else if("weixin".equalsIgnoreCase(type)) {//微信是否安装

				Activity curActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();

				WeiXinLogin weiXinLogin =new WeiXinLogin(curActivity);

				if(mPluginCallback != null)
				{
					JSONObject returnData = new JSONObject();
					// The status here is the value of isWXAppInstalled.
					returnData.put("status", weiXinLogin.isWXAppInstalled());
					mPluginCallback.sendSuccessInfoJavascript(returnData);
				}
			}
			else if(mPluginCallback != null){
				mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]");
			}

		}
		catch (Exception e)
		{
			// Failures such as a missing current Activity end here with 10004.
			if (null != mPluginCallback) {
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}
}
