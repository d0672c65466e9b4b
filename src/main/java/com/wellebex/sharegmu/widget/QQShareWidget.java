/*
 * Shares to QQ through the Tencent SDK, either as a link card with a thumbnail or as a local
 * image. share() refuses files, checks the SDK instance and the bitmap, saves the bitmap to
 * QQ_IMAGE_PATH, and passes it to shareToQQ, which fills a parameter Bundle. doShareToQQ posts the
 * call onto the main thread. The SDK reports back through qqShareListener, which forwards the
 * result to the registered listener once and then clears it.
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

import org.json.JSONException;
import org.json.JSONObject;

public class QQShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = QQShareWidget.class.getSimpleName();
    private static final String APP_ID_KEY = "qq_appId";

    public QQShareWidget(String widgetName) {
        mWidgetName = widgetName;
    }

    public QQShareWidget(String widgetName, int widgetIcon) {
        mWidgetName = widgetName;
        mWidgetIcon = widgetIcon;
    }

    /**
     * Sent as req_type for link shares; image shares use req_type 5 instead.
     */
    public static final int QQ_SHARE_TYPE = 1;// qq分享类型
    // 分享用到的截图链接地址
    public static final String QQ_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/shot_qq_share.png";

    /**
     * Unlike in the DingTalk and WeChat widgets, this is an instance field, because the result
     * comes back through this object's own qqShareListener.
     */
    private IShareCallBack iShareCallBack;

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
        // File shares are refused with a dialog before any SDK call. Every failure path reports
        // shareFailed once and clears the listener.
        if (mType.equals("file")) {
            MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        Tencent qqShareApi = getQQShareApi((Activity) mContext);

        if (qqShareApi == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // The bitmap is saved for both share kinds, since the same file becomes either the image
        // itself or the link thumbnail.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            BitmapUtils.saveBitmapToFile(mBitmap, QQ_IMAGE_PATH);
            shareToQQ((Activity) mContext, QQ_SHARE_TYPE, mTitle, mDesc, mUrl, QQ_IMAGE_PATH);
        } else {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }

    }

    @Override
    public void setShareCallBack(IShareCallBack listener) {
        iShareCallBack = listener;
    }

    private void shareToQQ(Activity activity, int qqShareType, String title, String desc, String url, String imageUrl) {
        final Bundle params = new Bundle();
        // Image shares send only the local file path and leave out the title, summary and URL.
        // Both kinds set the same cflag value.
        if ("image".equals(mType)) {
            params.putString("imageLocalUrl", imageUrl);
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);
        } else {
            params.putInt("req_type", qqShareType);
            params.putString("title", title);
            params.putString("summary", desc);
            params.putString("targetUrl", url);
            params.putString("imageUrl", imageUrl);
            params.putString("appName", "");
            params.putInt("cflag", 2);
        }

        doShareToQQ(activity, params);
    }


    private void doShareToQQ(final Activity activity, final Bundle params) {
        // The SDK call is posted to the main thread's handler, so it runs later on that thread
        // rather than inside share(). getQQShareApi is called again inside the posted task.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getQQShareApi(activity) != null) {
                    getQQShareApi(activity).shareToQQ(activity, params, qqShareListener);
                }
            }
        });
    }

    public Tencent getQQShareApi(Activity activity) {
        return Tencent.createInstance(mAppKey, activity);
    }

    /**
     * Created with the widget and passed to each SDK share call. Cancel and error both count as
     * shareFailed, and completion counts as shareSuccess.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {

            MessageUtils.showToast(mContext, "分享取消");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }

        @Override
        public void onComplete(Object response) {
            MessageUtils.showToast(mContext, response.toString());
            if (iShareCallBack != null) {
                iShareCallBack.shareSuccess();
                iShareCallBack = null;
            }
        }

        @Override
        public void onError(UiError e) {
            MessageUtils.showToast(mContext, e.errorMessage);
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    };

}
