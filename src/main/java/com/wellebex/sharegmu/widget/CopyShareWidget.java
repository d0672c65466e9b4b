/*
 * Copies the share link to the system clipboard, or the title when there is no link, and toasts a
 * confirmation. It needs no app key and reports no result: init and setShareCallBack do nothing,
 * so a registered listener is never called.
 */
package com.wellebex.sharegmu.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.wellebex.sharegmu.R;
import com.wellebex.sharegmu.utils.MessageUtils;

import org.json.JSONObject;

/**
 * @desc 复制粘贴分享
 */
public class CopyShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = CopyShareWidget.class.getSimpleName();

    public CopyShareWidget(String widgetName) {
        mWidgetName = widgetName;
    }

    public CopyShareWidget(String widgetName, int widgetIcon) {
        mWidgetName = widgetName;
        mWidgetIcon = widgetIcon;
    }

    @Override
    public void init(Context context, JSONObject appIdValues) {
    }

    @Override
    public void share() {
        // The URL wins when both are set. With an empty URL and an empty title nothing is copied
        // and no toast appears.
        if (!TextUtils.isEmpty(mUrl)) {
            copyToDataClipboard(mContext, mUrl);
        } else if (!TextUtils.isEmpty(mTitle)) {
            copyToDataClipboard(mContext, mTitle);
        }
    }

    @Override
    public void setShareCallBack(IShareCallBack listener) {
    }

    /**
     * 复制到剪切板
     *
     * @param context
     * @param content
     */
    @SuppressWarnings("deprecation")
    private void copyToDataClipboard(Context context, String content) {
        // Honeycomb and later use the ClipData-based manager. Older releases fall back to the text
        // ClipboardManager, which only takes a plain string. In either branch the toast shows only
        // when the service was found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                // "copy" is only the clip's label; the pasted text is content.
                ClipData clip = ClipData.newPlainText("copy", content);
                clipboardManager.setPrimaryClip(clip);
                MessageUtils.showToast(mContext, mContext.getString(R.string.copied));
            }
        } else {
            // 低版本
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setText(content);
                MessageUtils.showToast(mContext, mContext.getString(R.string.copied));
            }
        }
    }

}
