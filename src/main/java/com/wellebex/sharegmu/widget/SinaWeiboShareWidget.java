/*
 * Shares text, the current screenshot and a link to Sina Weibo through a WbShareHandler. init
 * registers the app key with WbSdk. share() rejects the "file" type, checks the handler and that
 * Weibo is installed, and needs a usable mBitmap. It then builds a multi-message from the joined
 * title and description, mUrl and the bitmap. Each early failure reports shareFailed to the
 * registered callback. The handler is created once and reused, and registerApp runs on every
 * access.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import org.json.JSONObject;

public class SinaWeiboShareWidget extends AbstractShareWidget implements IShareWidget{
	private static final String TAG = SinaWeiboShareWidget.class.getSimpleName();
	private static final String APP_ID_KEY = "weibo_appKey";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	/**
	 * Size limit passed to getZoomImage for the webpage thumbnail.
	 */
	public static final int SINA_BYTE_ARR_MAX_SIZE = 31;

	private IShareCallBack iShareCallBack;
	/**
	 * Created lazily by initWeiboAPI and reused for the life of the widget.
	 */
	private WbShareHandler shareHandler;

	public SinaWeiboShareWidget(String name) {
		mWidgetName = name;
	}

	public SinaWeiboShareWidget(String name, int iconResId) {
		mWidgetName = name;
		mWidgetIcon = iconResId;
	}

	@Override
	public void init(Context context, JSONObject appKeyJsonObject) {
		try {
			// A missing key or a failing SDK install is logged and swallowed, so a later share()
			// runs with whatever key is set.
			mAppKey = appKeyJsonObject.getString(APP_ID_KEY);

			// Register the app key with the Weibo SDK.
			WbSdk.install(context, new AuthInfo(context, mAppKey, REDIRECT_URL, SCOPE));
		} catch (Exception e) {
			Log.e(TAG, "init():   " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void share() {
		// File shares are refused before any SDK call.
		if (mType.equals("file")) {
			MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");
			if (iShareCallBack != null) {
				iShareCallBack.shareFailed();
			}
		} else {
			WbShareHandler shareApi = getSinaWeiboShareApi((Activity) mContext);
			if (shareApi == null) {
				MessageUtils.showToast(mContext, "分享异常");
				if (iShareCallBack != null) {
					iShareCallBack.shareFailed();
					iShareCallBack = null;
				}
			} else {
				if (!isSinaWeiboInstalled((Activity) mContext)) {
					MessageUtils.showToast(mContext, "请确认您手机上已安装新浪微博");
					if (iShareCallBack != null) {
						iShareCallBack.shareFailed();
						iShareCallBack = null;
					}
				} else {
					if(mBitmap != null && !mBitmap.isRecycled()) {
						// Null or empty parts become "", so title "A" with no description gives
						// "A\n".
						String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
						String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
						title = title + "\n" + desc;
						// All three flags are true, so the message carries text, image and webpage
						// objects together.
						shareToSinaWeibo((Activity)mContext, true, true, true, title, mUrl, mBitmap);
					} else {
						MessageUtils.showToast(mContext, "获取分享截图失败");
						if (iShareCallBack != null) {
							iShareCallBack.shareFailed();
							iShareCallBack = null;
						}
					}
				}
			}
		}
	}

	@Override
	public void setShareCallBack(IShareCallBack iShareCallBack) {
		this.iShareCallBack = iShareCallBack;
	}

	private void initAndRegisterApp(Activity activity) {
		initWeiboAPI(activity);
	}

	/**
	 * The handler is bound to the Activity of the first call; later calls reuse it even when given
	 * a different Activity.
	 */
	public WbShareHandler initWeiboAPI(Activity activity) {
		if (shareHandler == null) {
			shareHandler = new WbShareHandler(activity);
		}
		shareHandler.registerApp();
		return shareHandler;
	}

	private void shareToSinaWeibo(Activity activity, boolean isShareText, boolean isShareImg, boolean isSharePage, String title, String shareURL, Bitmap bitmap) {
		WeiboMultiMessage weiboMsg = new WeiboMultiMessage();

		if (isShareText) {
			TextObject textObject = new TextObject();
			textObject.text = title;
			textObject.actionUrl = shareURL;
			weiboMsg.textObject = textObject;
		}

		if (isShareImg) {
			ImageObject imageObject = new ImageObject();
			imageObject.actionUrl = shareURL;
			// The text, image and webpage objects share the same action URL.
			imageObject.setImageObject(bitmap);
			weiboMsg.imageObject = imageObject;
		}

		if (isSharePage) {
			WebpageObject mediaObject = new WebpageObject();
			// A fresh GUID identifies each webpage object.
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = "";
			mediaObject.description = "";
			// 设置缩略图
			mediaObject.setThumbImage(BitmapUtils.getZoomImage(bitmap, SINA_BYTE_ARR_MAX_SIZE));
			mediaObject.actionUrl = shareURL;
			mediaObject.defaultText = "";
			weiboMsg.mediaObject = mediaObject;
		}

		weiboMsg.checkArgs();

		getSinaWeiboShareApi(activity).shareMessage(weiboMsg, true);
	}

	private boolean isSinaWeiboInstalled(Activity activity) {
		// Going through initWeiboAPI means this check also creates and registers the handler used
		// to share.
		return initWeiboAPI(activity).isWbAppInstalled();
	}

	public WbShareHandler getSinaWeiboShareApi(Activity activity) {
		return initWeiboAPI(activity);
	}
}
