/*
 * Contract shared by every share target. init reads app keys from JSON, setParams supplies the
 * context, content and optional type, share sends, and setShareCallBack registers a result
 * listener.
 */
package com.wellebex.sharegmu.widget;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * @desc 分享接口
 */
public interface IShareWidget {

    void init(Context context, JSONObject appIdValues);

    void share();

    void setParams(Context context, String title, String url, String desc, Bitmap thumb);

    void setParams(Context context, String title, String url, String desc, Bitmap thumb, String type);

    void setShareCallBack(IShareCallBack listener);

    String getName();

    int getIcon();
}
