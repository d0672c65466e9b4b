/*
 * Shares to Weibo through the Weibo SDK, using the same static-field handoff as the QQ share
 * activity. actionStart stores the request and starts the activity. onCreate closes at once if no
 * widget is set; otherwise it passes the data to the widget, creates and registers a
 * WbShareHandler, and runs share() to check the request. When the checks pass, it joins title and
 * description into one text and sends a message with text, image and webpage parts. The Weibo
 * client's answer comes back through onNewIntent, which the handler turns into one of the three
 * WbShareCallback methods; each reports once, clears the callback and finishes.
 */
package com.wellebex.sharegmu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.wellebex.sharegmu.widget.IShareCallBack;
import com.wellebex.sharegmu.widget.IShareWidget;
import com.wellebex.sharegmu.widget.SinaWeiboShareWidget;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

public class WBShareActivity extends Activity implements WbShareCallback {
    /**
     * Static so actionStart can set them before the instance exists; only the most recent request
     * is kept.
     */
    private static String mTitle;
    private static String mUrl;
    private static String mType;
    private static String mDesc;
    private static Bitmap mBitmap;
    private static IShareCallBack mCallBack;
    private static IShareWidget widgetItem;

    /**
     * Created lazily by initWeiboAPI and reused by getSinaWeiboShareApi and isSinaWeiboInstalled.
     */
    private WbShareHandler shareHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(widgetItem == null){
            finish();
            return;
        }
        widgetItem.setParams(this,mTitle,mUrl,mDesc,mBitmap,mType);
        widgetItem.setShareCallBack(mCallBack);
        // The handler must exist before share() runs, because share() checks installation through
        // it.
        shareHandler = initWeiboAPI(this);
        shareHandler.registerApp();
        boolean result = share();
        if(result){
            // Null or empty parts become "", so title "A" with no description gives "A\n", and
            // neither part gives "\n".
            String text = TextUtils.isEmpty(mTitle) ? "":mTitle;
            text = text+"\n"+(TextUtils.isEmpty(mDesc) ? "":mDesc);
            shareToSinaWeibo(this,true,true,true,text,mUrl,mBitmap);
        }
    }

    /**
     * Returns true only when the type is not "file", the handler exists, the Weibo app is
     * installed, and the bitmap exists and is not recycled. Each failure reports shareFailed once
     * and clears the callback. Only the "file" case waits for the dialog button before closing.
     */
    private boolean share(){
        boolean shareCheck = false;
        if(mType.equals("file")){
            MessageUtils.showDialog(this, "不支持分享文件", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WBShareActivity.this.finish();
                }
            },"分享失败","确定");
            if(mCallBack != null){
                mCallBack.shareFailed();
                mCallBack = null;
            }
        }else{
            if(shareHandler == null){
                MessageUtils.showToast(this,"分享异常");
                if(mCallBack != null){
                    mCallBack.shareFailed();
                    mCallBack = null;
                }
                this.finish();
            }else{
                if(!isSinaWeiboInstalled(this)){
                    MessageUtils.showToast(this, "请确认您手机上已安装新浪微博");
                    if(mCallBack != null){
                        mCallBack.shareFailed();
                        mCallBack = null;
                    }
                    this.finish();
                }else{
                    if(mBitmap == null || mBitmap.isRecycled()){
                        MessageUtils.showToast(this,"获取分享截图失败");
                        if(mCallBack != null){
                            mCallBack.shareFailed();
                            mCallBack = null;
                        }
                        this.finish();
                        // Returns false right after finish() so the bitmap case never reaches the
                        // success assignment.
                        return shareCheck;
                    }
                    shareCheck = true;
                }
            }
        }
        return shareCheck;
    }

    /**
     *
     * @param context   使用当前环境
     * @param title     分享的标题
     * @param url       分享的链接
     * @param desc      分享的详情
     * @param iShareCallBack 分享结果回调
     */
    public static void actionStart(Context context, String title, String url, String desc, Bitmap bitmap, String sharetype, IShareCallBack iShareCallBack, IShareWidget widget){
        Intent intent = new Intent(context,WBShareActivity.class);
        widgetItem = widget;
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mType = sharetype;
        mBitmap = bitmap;
        mCallBack = iShareCallBack;
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relies on onCreate having already created shareHandler. The handler parses the returned
        // intent and calls one of the three callbacks below.
        shareHandler.doResultIntent(intent,this);
    }

    /*
     * 微博客户端分享回调
     */
    @Override
    public void onWbShareSuccess() {
        // Same report-once pattern as the failure paths: call, clear, then close.
        if(mCallBack != null){
            mCallBack.shareSuccess();
            mCallBack = null;
        }
        WBShareActivity.this.finish();
    }

    @Override
    public void onWbShareCancel() {
        if(mCallBack != null){
            mCallBack.shareFailed();
            mCallBack = null;
        }
        WBShareActivity.this.finish();
    }

    @Override
    public void onWbShareFail() {
        if(mCallBack != null){
            mCallBack.shareFailed();
            mCallBack = null;
        }
        WBShareActivity.this.finish();
    }

    /**
     * onCreate passes true for all three flags, so each message carries text, image and webpage
     * parts. The text and image both link to shareURL.
     */
    private void shareToSinaWeibo(Activity activity, boolean hasShareText, boolean hasShareImage, boolean hasShareWebpage,
                                  String shareText, String shareURL, Bitmap shareBitmap) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (hasShareText) {
            TextObject textObject = new TextObject();
            textObject.text = shareText;
            textObject.actionUrl = shareURL;
            weiboMessage.textObject = textObject;
        }
        if (hasShareImage) {
            ImageObject imageObject = new ImageObject();
            imageObject.actionUrl = shareURL;
            imageObject.setImageObject(shareBitmap);
            weiboMessage.imageObject = imageObject;
        }
        if (hasShareWebpage) {
            WebpageObject mediaObject = new WebpageObject();
            // Each webpage object gets a freshly generated GUID as its identify value.
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = "";
            mediaObject.description = "";

            // The thumbnail is a scaled copy of the shared bitmap, reduced using the
            // SINA_BYTE_ARR_MAX_SIZE limit.
            Bitmap thumb = BitmapUtils.getZoomImage(shareBitmap, SinaWeiboShareWidget.SINA_BYTE_ARR_MAX_SIZE);
            mediaObject.setThumbImage(thumb);
            mediaObject.actionUrl = shareURL;
            mediaObject.defaultText = "";
            weiboMessage.mediaObject = mediaObject;
        }
        // Arguments are checked on the assembled message before it is handed to the handler.
        weiboMessage.checkArgs();
        getSinaWeiboShareApi(activity).shareMessage(weiboMessage, true);
    }

    private boolean isSinaWeiboInstalled(Activity activity) {
        // Delegates to shareHandler, so it must be called after initWeiboAPI has set it; the
        // activity argument is not read.
        return shareHandler.isWbAppInstalled();
    }

    public WbShareHandler getSinaWeiboShareApi(Activity activity) {
        // Returns the same cached handler as initWeiboAPI, creating one only if none exists yet.
        return initWeiboAPI(activity);
    }

    public WbShareHandler initWeiboAPI(Activity activity) {
        if (null == shareHandler) {
            shareHandler = new WbShareHandler(activity);
        }
        return shareHandler;
    }
}
