/*
 * Hands the share content to the system share sheet through an ACTION_SEND intent, so any app that
 * accepts it can receive it. Image shares first write mBitmap to external storage and expose it
 * through FileProvider, and text goes in EXTRA_TEXT. No app key or result callback is used: init
 * and setShareCallBack do nothing.
 */
package com.wellebex.sharegmu.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.wellebex.sharegmu.utils.BitmapUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * @desc 更多分享
 */
public class MoreShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = MoreShareWidget.class.getSimpleName();
    // 分享用到的截图链接地址
    private static final String MORE_IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/shot_more_share.png";

    public MoreShareWidget(String widgetName) {
        mWidgetName = widgetName;
    }

    public MoreShareWidget(String widgetName, int widgetIcon) {
        mWidgetName = widgetName;
        mWidgetIcon = widgetIcon;
    }

    @Override
    public void init(Context context, JSONObject appIdValues) {
    }

    @Override
    public void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Image shares attach the saved file as EXTRA_STREAM, a content URI the receiving app may
        // read. Every other type is sent as plain text only.
        if ("image".equals(mType)) {
            //如果是图片，先将图片保存成本地文件，分享时候使用文件路径分享
            BitmapUtils.saveBitmapToFile(mBitmap, MORE_IMAGE_PATH);
            shareIntent.setType("image/*");
            // The authority is the package name plus ".fileprovider". It must match a provider
            // declared for this app that covers MORE_IMAGE_PATH, or getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(MORE_IMAGE_PATH)));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            shareIntent.setType("text/plain");
        }
        // The three parts are joined with newlines even when some are empty. For example, title
        // "T", no desc and url "u" give "T", an empty line, then "u". When all three are empty, no
        // text is attached.
        if (!TextUtils.isEmpty(mTitle) || !TextUtils.isEmpty(mDesc) || !TextUtils.isEmpty(mUrl)) {
            String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
            String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
            String url = TextUtils.isEmpty(mUrl) ? "" : mUrl;
            shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        }
        mContext.startActivity(shareIntent);
    }

    @Override
    public void setShareCallBack(IShareCallBack listener) {
    }

}
