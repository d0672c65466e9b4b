/*
 * Shares a link or the current screenshot to QZone through the Tencent SDK. init reads the app id
 * from a JSON object. share() writes mBitmap to a fixed PNG on external storage and builds a
 * parameter Bundle whose request type depends on mType. It then posts the SDK call to the main
 * handler. Results reach qZoneShareListener, which only shows toasts. share() casts mContext to
 * Activity, so the widget must be given an Activity context.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QZoneShareWidget extends AbstractShareWidget implements IShareWidget{
	private static final String TAG = QZoneShareWidget.class.getSimpleName();

	/**
	 * Key read from the JSON object passed to init.
	 */
	private static final String APP_ID_KEY = "qq_appId";
	/**
	 * Request type for every non-image share; image shares send 5 in its place.
	 */
	private static final int QZONE_SHARE_TYPE = 1;
	/**
	 * One fixed file on external storage, overwritten by each share.
	 */
	private static final String QZONE_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shot_qzone_share.png";

	public QZoneShareWidget(String name) {
		mWidgetName = name;
	}

	public QZoneShareWidget(String name, int iconResId) {
		mWidgetName = name;
		mWidgetIcon = iconResId;
	}

	@Override
	public void init(Context context, JSONObject appKeyJsonObject) {
		try {
			// If the key is missing, the exception is only printed and mAppKey is left unchanged.
			mAppKey = appKeyJsonObject.getString(APP_ID_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void share() {
		// A new Tencent instance is created on each call; no instance is cached.
		Tencent mTencent = getQQShareApi((Activity)mContext);
		if (mTencent == null) {
			MessageUtils.showToast(mContext, "分享异常");
		} else {
			// A null or recycled bitmap cannot be written, so the share stops here with a toast.
			if(mBitmap != null && !mBitmap.isRecycled()) {
				BitmapUtils.saveBitmapToFile(mBitmap, QZONE_IMAGE_PATH);
			} else {
				MessageUtils.showToast(mContext, "获取分享截图失败");
				return;
			}
			// Runs only after a screenshot was just written, so the image path is always fresh.
			shareToQzone((Activity)mContext, QZONE_SHARE_TYPE, mTitle, mDesc, mUrl, QZONE_IMAGE_PATH);
		}
	}

    @Override
    public void setShareCallBack(IShareCallBack iShareCallBack) {
        //nothing to do
    }

    private void shareToQzone(Activity activity, int type, String title, String desc, String url, String imgUrlPath) {
        final Bundle params = new Bundle();

		// The "image" type sends only the local image path. Every other type sends title, summary,
		// target URL and the image path as a one-entry list.
		if("image".equals(mType)) {
			params.putString("req_type", String.valueOf(5));
			params.putString("imageLocalUrl", imgUrlPath);
		} else {
			params.putString("req_type", String.valueOf(type));
			params.putString("title", title);
			params.putString("summary", desc);
			params.putString("targetUrl", url);
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.add(imgUrlPath);
			params.putStringArrayList("imageUrl", imageUrls);
		}
        doShareToQzone(activity, params);
    }
    
    private void doShareToQzone(final Activity activity, final Bundle params) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // getQQShareApi creates an instance on each call, so the checked instance and the
                // one used to share are separate objects.
                if (null != getQQShareApi(activity)) {
                	getQQShareApi(activity).shareToQzone(activity, params, qZoneShareListener);
                }
            }
        };
        // Posted to the SDK's main handler, so shareToQzone runs on the UI thread whatever thread
        // share() was called from.
        ThreadManager.getMainHandler().post(action);
    }

	/**
	 * Handles the three SDK outcomes with toasts only; it never calls a share callback.
	 */
	private IUiListener qZoneShareListener = new IUiListener () {
		@Override
		public void onCancel() {
			MessageUtils.showToast(mContext, "分享取消");
		}

		@Override
		public void onComplete(Object response) {
			MessageUtils.showToast(mContext, response.toString());
		}

		@Override
		public void onError(UiError e) {
			MessageUtils.showToast(mContext, e.errorMessage);
		}
	};

	private Tencent getQQShareApi(Activity activity) {
		return Tencent.createInstance(mAppKey, activity);
	}
}
