/*
 * Sends the current share content to DingTalk as a web page card or as an image, using a
 * screenshot bitmap saved to external storage. share() rejects files, then checks the API object,
 * the installation and API support, saves the bitmap, and builds the request in
 * sendWebPageMessage. The result comes back later through the static callBackFromDD, which reaches
 * the listener through a static field. Every path reports to that listener once and then clears
 * it.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 钉钉分享
 */
public class DingDingShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = DingDingShareWidget.class.getSimpleName();
    private static final String APP_ID_KEY = "dingtalk_appKey";
    /**
     * Static so that the static callBackFromDD can reach it. All instances share this one slot, so
     * a newer setShareCallBack replaces a listener that is still waiting for a result.
     */
    private static IShareCallBack iShareCallBack;
    // 分享用到的截图链接地址
    private static final String DD_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/shot_dd_share.png";

    public DingDingShareWidget(String widgetName) {
        mWidgetName = widgetName;
    }

    public DingDingShareWidget(String widgetName, int widgetIcon) {
        mWidgetName = widgetName;
        mWidgetIcon = widgetIcon;
    }

    @Override
    public void init(Context context, JSONObject appKeyJsonObject) {
        try {
            // getString throws when the key is absent. The exception is only printed, and mAppKey
            // keeps whatever value it had.
            mAppKey = appKeyJsonObject.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setShareCallBack(IShareCallBack listener) {
        iShareCallBack = listener;
    }

    @Override
    public void share() {
        // File shares are refused up front with a dialog. Each failure branch below follows the
        // same pattern: tell the user, fire shareFailed, clear the listener, and return.
        if (mType.equals("file")) {
            MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // getDDShareApi goes to the factory on every call, so this check and the two that follow
        // each ask the factory anew.
        IDDShareApi ddShareApi = getDDShareApi((Activity) mContext);

        if (ddShareApi == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        if (!isDDInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装钉钉");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        if (!isDDSupport((Activity) mContext)) {
            MessageUtils.showToast(mContext, "钉钉版本低于2.7，请升级到最新版本");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Both message kinds need the bitmap, because it becomes either the image itself or the
        // card thumbnail, and both are read from DD_IMAGE_PATH.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // 截图保存到本地
            BitmapUtils.saveBitmapToFile(mBitmap, DD_IMAGE_PATH);
        } else {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // No callback fires here; success or failure arrives later through callBackFromDD.
        sendWebPageMessage((Activity) mContext, mTitle, mUrl, mDesc, DD_IMAGE_PATH);

    }

    /**
     * 发送网页
     *
     * @param context
     * @param title
     * @param targetUrl
     * @param description
     * @param imgUrl
     */
    private void sendWebPageMessage(Activity context, String title, String targetUrl, String description, String imgUrl) {
        // 初始化一个DDWebpageMessage并填充网页链接地址
        DDWebpageMessage dingding_webpage = new DDWebpageMessage();
        dingding_webpage.mUrl = targetUrl;

        // 构造一个DDMediaMessage对象
        DDMediaMessage dingding_message = new DDMediaMessage();
        // For image shares only the saved file path is sent, and the title, description and URL
        // are dropped. Otherwise the web page object carries the URL and the same file becomes the
        // thumbnail.
        if ("image".equals(mType)){
            DDImageMessage imgMsg = new DDImageMessage();
            imgMsg.mImageUrl = imgUrl;
            dingding_message.mMediaObject = imgMsg;
        } else {
            dingding_message.mMediaObject = dingding_webpage;
            dingding_message.mTitle = title;
            dingding_message.mContent = description;
            dingding_message.mThumbUrl = imgUrl;
        }

        // 构造一个Req
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = dingding_message;

        getDDShareApi(context).sendReq(req);

    }


    /**
     * 判断钉钉API版本是否支持分享
     *
     * @param context
     * @return
     */
    private boolean isDDSupport(Activity context) {
        return getDDShareApi(context).isDDSupportAPI();
    }

    /**
     * 判断钉钉是否安装
     *
     * @param context
     * @return
     */
    private boolean isDDInstalled(Activity context) {
        return getDDShareApi(context).isDDAppInstalled();
    }

    /**
     * 获取IDDShareApi实例
     *
     * @param context
     * @return
     */
    private IDDShareApi getDDShareApi(Activity context) {
        return DDShareApiFactory.createDDShareApi(context, mAppKey, true);
    }

    /**
     * 钉盯分享回调方法
     *
     * @param respCode
     */
    public static void callBackFromDD(int respCode) {
        // Only code 0 counts as success, and every other code is reported as shareFailed. The
        // listener is cleared in both cases, so a second call does nothing.
        if (respCode == 0) {
            if (iShareCallBack != null) {
                iShareCallBack.shareSuccess();
                iShareCallBack = null;
            }
        } else {
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }

}
