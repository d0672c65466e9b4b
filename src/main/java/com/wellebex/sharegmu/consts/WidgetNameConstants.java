/*
 * Keeps the drawable resource ids of the share channel icons as int constants, one per channel
 * plus copy and more, so callers need not reach into R directly.
 */
package com.wellebex.sharegmu.consts;

import com.wellebex.sharegmu.R;

/**
 * @desc 分享渠道图标
 */
public class WidgetNameConstants {
    public static final int WEIXIN_ICON = R.drawable.qii_weixin_iocn;
    public static final int FRIENDS_ICON = R.drawable.qii_weixin_friends_icon;
    public static final int QQ_ICON = R.drawable.qii_qq_icon;
    public static final int SINA_WEIBO_ICON = R.drawable.qii_sina_weibo_icon;
    public static final int DINGDING_ICON = R.drawable.qii_dingding_icon;
    public static final int COPY_ICON = R.drawable.qii_copy_icon;
    public static final int MORE_ICON = R.drawable.qii_more_icon;
}
