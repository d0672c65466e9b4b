/*
 * Shares to QQ through the Tencent SDK from a short-lived activity that gets its inputs through
 * static fields. A caller runs actionStart, which stores the title, url, description, bitmap,
 * type, callback and widget and then starts the activity. onCreate reads those fields, takes the
 * Tencent handle from the widget, and runs share() to check the request and write the bitmap to
 * the widget's image path. When the checks pass, shareToQQ builds the request bundle and posts the
 * SDK call to the main handler. The SDK result arrives through onActivityResult into
 * qqShareListener, which reports to the callback once, clears it and finishes.
 */
package com.wellebex.sharegmu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.wellebex.sharegmu.utils.BitmapUtils;
import com.wellebex.sharegmu.utils.MessageUtils;
import com.wellebex.sharegmu.widget.IShareCallBack;
import com.wellebex.sharegmu.widget.IShareWidget;
import com.wellebex.sharegmu.widget.QQShareWidget;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareActivity extends Activity {
    /**
     * These static fields carry one request from actionStart to onCreate, so a second actionStart
     * before the first share ends overwrites the pending request.
     */
    private static String mTitle;
    private static String mUrl;
    private static String mType;
    private static String mDesc;
    private static Bitmap mBitmap;
    /**
     * Every report path sets this to null right after calling it, so each request reports success
     * or failure at most once.
     */
    private static IShareCallBack mCallBack;
    private static IShareWidget widgetItem;

    private Tencent mTencent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(widgetItem != null){
            // The cast requires the stored widget to be a QQShareWidget; any other IShareWidget
            // throws ClassCastException here.
            mTencent = ((QQShareWidget) widgetItem).getQQShareApi(this);
            widgetItem.setParams(this,mTitle,mUrl,mDesc,mBitmap,mType);
            widgetItem.setShareCallBack(mCallBack);

            // share() has to run before shareToQQ because it is what writes the bitmap to
            // QQ_IMAGE_PATH, the file the request then names as its image.
            boolean result = share();
            if(result){
                shareToQQ(this,QQShareWidget.QQ_SHARE_TYPE,mTitle,mDesc,mUrl, QQShareWidget.QQ_IMAGE_PATH);
            }
        }
    }

    /**
     * Receives the SDK outcome. Each of the three branches reports to the callback if it is still
     * set, clears it, and closes the activity.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if(mCallBack != null){
                mCallBack.shareSuccess();
                mCallBack = null;
            }
            QQShareActivity.this.finish();
        }

        @Override
        public void onError(UiError uiError) {
            MessageUtils.showToast(QQShareActivity.this,uiError.errorMessage);
            if(mCallBack != null){
                mCallBack.shareFailed();
                mCallBack = null;
            }
            QQShareActivity.this.finish();
        }

        @Override
        public void onCancel() {
            if(mCallBack != null){
                mCallBack.shareFailed();
                mCallBack = null;
            }
            QQShareActivity.this.finish();
        }
    };

    /**
     * Returns true only when the type is not "file", mTencent is non-null, and the bitmap exists
     * and is not recycled. Each failing branch reports shareFailed and clears the callback; the
     * "file" branch closes the activity only when the dialog button is pressed.
     */
    private boolean share(){
        boolean shareCheck = false;
        if(mType.equals("file")){
            MessageUtils.showDialog(this, "不支持分享文件", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QQShareActivity.this.finish();
                }
            },"分享失败","确定");
            if(mCallBack != null){
                mCallBack.shareFailed();
                mCallBack = null;
            }
        }else{
            if(mTencent == null){
                MessageUtils.showToast(this,"分享异常");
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
                }else{
                    shareCheck = true;
                    // The file is written before true is returned, so shareToQQ can point the SDK
                    // at QQ_IMAGE_PATH.
                    BitmapUtils.saveBitmapToFile(mBitmap, QQShareWidget.QQ_IMAGE_PATH);
                }
            }
        }
        return shareCheck;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the activity result to the SDK together with qqShareListener; this is how the
        // listener's outcome methods get called.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
    }


    /**
     *
     * @param context   使用当前环境
     * @param title     分享的标题
     * @param url       分享的链接
     * @param desc      分享的详情
     * @param iShareCallBack 分享结果回调
     */
    public static void actionStart(Context context, String title, String url, String desc, Bitmap bitmap, String sharetype, IShareCallBack iShareCallBack,IShareWidget widget){
        // All statics are set before startActivity because onCreate reads them.
        Intent intent = new Intent(context,QQShareActivity.class);
        widgetItem = widget;
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        mType = sharetype;
        mBitmap = bitmap;

        mCallBack = iShareCallBack;
        context.startActivity(intent);
    }

    /**
     * The parameter mTitle shadows the static field, while the "image" check reads the static
     * mType. An "image" request sends only the local file path. Any other type sends title,
     * summary, target url, and the saved file as imageUrl. Both bundles set cflag to 2.
     */
    private void shareToQQ(Activity activity, final int shareType, String mTitle, String mDescription, String mTargetUrl, String mImageUrl) {
        Bundle params = new Bundle();
        if("image".equals(mType)){
            params.putString("imageLocalUrl",mImageUrl);
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);
        }else{
            params.putInt("req_type", shareType);
            params.putString("title", mTitle);
            params.putString("summary",  mDescription);
            params.putString("targetUrl",  mTargetUrl);
            params.putString("imageUrl", mImageUrl);
            params.putString("appName",  "");
            params.putInt("cflag", 2);
        }
        doShareToQQ(activity, params);
    }

    private void doShareToQQ(final Activity activity, final Bundle params) {
        // The SDK call is posted to the main thread, and mTencent is checked again when the
        // runnable actually runs.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != mTencent) {
                    mTencent.shareToQQ(activity, params, qqShareListener);
                }
            }
        });
    }
}
