/*
 * Base for share channel widgets: setParams stores the share content in protected fields for
 * subclasses, while getName and getIcon return mWidgetName and mWidgetIcon, which stay null and 0
 * until a subclass sets them.
 */
package com.wellebex.sharegmu.widget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * @desc 分享渠道的公共字段。setParams 按调用方的顺序 (title, url, desc) 保存参数。
 */
public abstract class AbstractShareWidget implements IShareWidget {

    protected String mWidgetName;
    protected int mWidgetIcon;
    protected String mAppKey;
    protected Context mContext;
    protected String mTitle;
    protected String mUrl;
    protected String mDesc;
    protected Bitmap mBitmap;
    protected String mType;

    @Override
    public void setParams(Context context, String title, String url, String desc, Bitmap thumb) {
        // The five-argument form shares as type webpage.
        setParams(context, title, url, desc, thumb, "webpage");
    }

    @Override
    public void setParams(Context context, String title, String url, String desc, Bitmap thumb, String type) {
        mContext = context;
        mTitle = title;
        mUrl = url;
        mDesc = desc;
        // The thumb is kept by reference, not copied.
        mBitmap = thumb;
        mType = type;
    }

    @Override
    public String getName() {
        return mWidgetName;
    }

    @Override
    public int getIcon() {
        return mWidgetIcon;
    }
}
