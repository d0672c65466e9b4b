/*
 * Shares text, web pages, images or local files to a WeChat chat through IWXAPI. share() checks
 * the API, that WeChat is installed and, for image shares, that the bitmap is usable. It then
 * reshapes the description and sends a SendMessageToWX request whose media object depends on
 * mType. The callback lives in a static field so the static callBackFromWXEntry can reach it
 * later. Each path that reports an outcome clears it, so a callback fires at most once. Setting a
 * callback on any instance replaces it for all instances.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares to a WeChat chat. The share result arrives later through callBackFromWXEntry; a request
 * that cannot be sent fails at once.
 */
public class WeiXinShareWidget extends AbstractShareWidget implements IShareWidget{
	private static final String TAG = WeiXinShareWidget.class.getSimpleName();
	private static final String APP_ID_KEY = "wechat_appKey";

	/**
	 * Size limit passed to getZoomImage for thumbnails.
	 */
	private static final int WX_BYTE_ARR_MAX_SIZE = 31;
	private static IShareCallBack iShareCallBack;

	public WeiXinShareWidget(String name) {
		mWidgetName = name;
	}

	public WeiXinShareWidget(String name, int iconResId) {
		mWidgetName = name;
		mWidgetIcon = iconResId;
	}

	@Override
	public void init(Context context, JSONObject appKeyJsonObject) {
		try {
			mAppKey = appKeyJsonObject.getString(APP_ID_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void share() {
		IWXAPI wxApi = getWXShareApi((Activity)mContext);
		if (wxApi == null) {
			MessageUtils.showToast(mContext, "分享异常");
			if (iShareCallBack != null) {
				iShareCallBack.shareFailed();
				iShareCallBack = null;
			}
		} else {
			if (!isWXInstalled((Activity)mContext)) {
				MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
				if (iShareCallBack != null) {
					iShareCallBack.shareFailed();
					iShareCallBack = null;
				}
			} else {
				// Only the "image" type requires a usable bitmap at this point.
				if((mBitmap == null || mBitmap.isRecycled()) && mType.equals("image")) {
					MessageUtils.showToast(mContext, "获取分享截图失败");
					if (iShareCallBack != null) {
						iShareCallBack.shareFailed();
						iShareCallBack = null;
					}
				} else {
					String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
					String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
					// Whitespace runs collapse to one space, then each space becomes a line break:
					// "a  b\tc" becomes "a b c", then "a\nb\nc".
					Pattern p = Pattern.compile("\\s+");
					desc = p.matcher(desc).replaceAll(" ").replace(" ", "\n");
					shareToWeiXin((Activity) mContext, title, desc, mUrl, mBitmap, mType);
				}
			}
		}
	}

	@Override
	public void setShareCallBack(IShareCallBack iShareCallBack) {
		this.iShareCallBack = iShareCallBack;
	}

	/**
	 * 分享微信
	 */
	private void shareToWeiXin(Activity activity, String title, String desc, String url, Bitmap bitmap, String type) {
		WXMediaMessage msg = null;
		boolean result = false;
		try {
			// Branches on the mType field, which share() also passes in as type.
			if("image".equals(mType)) {
				WXImageObject imguObj = new WXImageObject(bitmap);
				msg = new WXMediaMessage();
				msg.mediaObject = imguObj;
				msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(bitmap, WX_BYTE_ARR_MAX_SIZE), false);
			} else if("file".equals(mType)) {
				// An empty path leaves msg null. A path starting with "http" leaves msg without a
				// media object. A local path such as "/sdcard/docs/a.pdf" gets the title "a.pdf".
				if(!TextUtils.isEmpty(url)) {
					msg = new WXMediaMessage();
					if (!url.startsWith("http")) {
						WXFileObject wxFileObject = new WXFileObject(url);
						msg.mediaObject = wxFileObject;
						msg.title = url.substring(url.lastIndexOf("/") + 1);
					}
				}
			} else {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = url;
				msg = new WXMediaMessage(webpage);
				// The title is cut to 511 characters and the description to 1023; a 600-character
				// title keeps its first 511.
				msg.title = title.length() >= 511 ? title.substring(0, 511) : title;
				msg.description = desc.length() >= 1023 ? desc.substring(0, 1023) : desc;
				msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(bitmap, WX_BYTE_ARR_MAX_SIZE), false);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// Targets a chat session.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			// A file share with no local path has no message or media object, so nothing is sent.
			result = msg != null && msg.mediaObject != null && getWXShareApi(activity).sendReq(req);
			if (!result) {
				MessageUtils.showToast(activity, "分享失败");
			}
		}catch (Exception e) {
			MessageUtils.showToast(activity, "分享异常!");
			e.printStackTrace();
		}
		// Failure is reported in this one place for both unsent and thrown cases. After a
		// successful send, the callback is kept until callBackFromWXEntry runs.
		if (!result && iShareCallBack != null) {
			iShareCallBack.shareFailed();
			iShareCallBack = null;
		}
	}

	/**
	 * 是否安装微信
	 */
	private boolean isWXInstalled(Activity activity) {
		return getWXShareApi(activity).isWXAppInstalled();
	}

	private IWXAPI getWXShareApi(Activity activity) {
		// Creates a new IWXAPI for the current app key on each call.
		return WXAPIFactory.createWXAPI(activity, mAppKey);
	}

	/**
	 * 获取分享状态，0为分享成功，其他为失败
	 */
	public static void callBackFromWXEntry(int errCode) {
		// Either outcome clears the callback, so a repeated call for the same share does nothing.
		if (errCode == 0) { // 0.分享成功
			if(iShareCallBack != null) {
				iShareCallBack.shareSuccess();
				iShareCallBack = null;
			}
		} else {
			if(iShareCallBack != null) {
				iShareCallBack.shareFailed();
				iShareCallBack = null;
			}
		}
	}
}
