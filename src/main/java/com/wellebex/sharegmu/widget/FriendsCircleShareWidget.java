/*
 * Posts the share content to the WeChat Moments timeline as an image or as a web page link.
 * share() rejects files and checks the API object, the installation and, for images, the bitmap.
 * It then merges the description into the title and hands off to shareToWeiXin, which builds and
 * sends the request. The final result arrives through the static callBackFromCircle. The listener
 * lives in a static field, is called once per outcome and is then cleared.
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

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsCircleShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = FriendsCircleShareWidget.class.getSimpleName();

    private static final String APP_ID_KEY = "wechat_appKey";
    /**
     * Passed to BitmapUtils.getZoomImage when shrinking the bitmap for the thumbnail.
     */
    private static final int WX_CIRCLE_BYTE_ARR_MAX_SIZE = 31;

    /**
     * Static so that callBackFromCircle can reach it; all instances share this one slot.
     */
    private static IShareCallBack iShareCallBack;

    public FriendsCircleShareWidget(String widgetName) {
        mWidgetName = widgetName;
    }

    public FriendsCircleShareWidget(String widgetName, int widgetIcon) {
        mWidgetName = widgetName;
        mWidgetIcon = widgetIcon;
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
        if ("file".equals(mType)) {
            MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        IWXAPI wxShareApi = getWXShareApi((Activity) mContext);

        if (wxShareApi == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        if (!isWXInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Only image shares need the bitmap at this point. Web page shares continue and pass
        // mBitmap on unchanged as the thumbnail.
        if ((mBitmap == null || mBitmap.isRecycled()) && mType.equals("image")) {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // An empty or null title or description becomes an empty string, so the concatenation
        // below never yields "null".
        String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
        String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
        
        // The description is folded into the title because shareToWeiXin is given an empty desc.
        // For example, title "Sale" and desc "Today" give "Sale\nToday".
        if (!TextUtils.isEmpty(desc)) {
            title += "\n" + desc;
        }

        shareToWeiXin((Activity) mContext, title, "", mUrl, mBitmap);
    }

    @Override
    public void setShareCallBack(IShareCallBack listener) {
        iShareCallBack = listener;
    }

    private void shareToWeiXin(Activity activity, String title, String desc, String url, Bitmap thumb) {
        WXMediaMessage msg = null;
        try {
            if ("image".equals(mType)) {
                // The full bitmap goes into the image object, and a shrunk copy converted to bytes
                // becomes the preview thumbData.
                WXImageObject imageObject = new WXImageObject(thumb);
                msg = new WXMediaMessage();
                msg.mediaObject = imageObject;
                msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(thumb, WX_CIRCLE_BYTE_ARR_MAX_SIZE), false);
            } else if ("file".equals(mType)){
                if (!TextUtils.isEmpty(url)){
                    msg = new WXMediaMessage();
                    // Only local paths become a file object, titled with the text after the last
                    // slash, so "/sdcard/a.pdf" is titled "a.pdf".
                    if (!url.startsWith("http")) {
                        WXFileObject fileObject = new WXFileObject(url);
                        msg.mediaObject = fileObject;
                        msg.title = url.substring(url.lastIndexOf("/") + 1);
                    }
                }
            } else {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                msg = new WXMediaMessage(webpage);
                // Titles of 0x1ff characters or more are cut to their first 0x1ff, and
                // descriptions are cut the same way at 0x3ff. A 600-character title keeps its
                // first 511 characters.
                msg.title = title.length() >= 0x1ff ? title.substring(0x00, 0x1ff) : title;
                msg.description = desc.length() >= 0x3ff ? desc.substring(0x00, 0x3ff) : desc;
                msg.thumbData = BitmapUtils.bitmapToByteArray(BitmapUtils.getZoomImage(thumb, WX_CIRCLE_BYTE_ARR_MAX_SIZE), false);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // WXSceneTimeline targets Moments rather than a single chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;

            // If sendReq returns false, the failure is reported at once. If it returns true, the
            // listener waits for callBackFromCircle.
            boolean result = getWXShareApi(activity).sendReq(req);
            if (!result) {
                MessageUtils.showToast(activity, "分享失败");
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
            }
        } catch (Exception e) {
            // Any exception while building or sending becomes a toast and a shareFailed report
            // instead of propagating.
            MessageUtils.showToast(activity, "分享异常!");
            if (iShareCallBack != null) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            e.printStackTrace();
        }
    }


    /**
     * 判断微信是否安装
     *
     * @param activity
     * @return
     */
    private boolean isWXInstalled(Activity activity) {
        return getWXShareApi(activity).isWXAppInstalled();
    }

    /**
     * 获取IWXAPI实例
     *
     * @param activity
     * @return
     */
    private IWXAPI getWXShareApi(Activity activity) {
        return WXAPIFactory.createWXAPI(activity, mAppKey);
    }

    /**
     * 微信分享回调方法
     *
     * @param respCode
     */
    public static void callBackFromCircle(int respCode) {
        // Code 0 means success, and every other code reports shareFailed. The listener is cleared
        // after either call.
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
