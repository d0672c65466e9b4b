package com.wellebex.sharegmu;

public final class R {
    public static final class color {
        public static final int action_sheet_item_color = 2131034138;
        public static final int gray = 2131034175;
        public static final int transparent = 2131034339;
        public static final int window_background = 2131034342;
    }

    public static final class drawable {
        public static final int action_sheet_button_rect = 2131165274;
        public static final int action_sheet_corners_bg = 2131165275;
        public static final int qii_copy_icon=2131165464;
        public static final int qii_dingding_icon=2131165465;
        public static final int qii_more_icon=2131165467;
        public static final int qii_qq_icon=2131165468;
        public static final int qii_sina_weibo_icon=2131165469;
        public static final int qii_weixin_friends_icon=2131165470;
        public static final int qii_weixin_iocn=2131165471;
        public static final int retry_btn_default = 2131165472;
        public static final int retry_btn_press = 2131165473;
        public static final int retry_btn_selector = 2131165474;
        public static final int weibosdk_common_shadow_top = 2131165493;
        public static final int weibosdk_empty_failed = 2131165494;
    }

    public static final class id {
        public static final int itemImage=2131231325;
        public static final int itemName=2131231326;
        public static final int loginbutton=2131231363;
        public static final int logoutbutton=2131231364;
        public static final int share_button=2131231539;
        public static final int share_gridView=2131231540;
        public static final int share_title=2131231541;
    }

    public static final class layout {
        public static final int hlsdg_share_diaglog_gridview_item=2131361913;
        public static final int hlsdg_share_dialog=2131361914;
        public static final int qqtestll=2131361962;
        public static final int wbtestll = 2131361976;
        public static final int wxtestll = 2131361978;
    }

    public static final class string {
        public static final int app_name = 2131623968;
        public static final int copied=2131623974;
    }

    public static final class style {
        public static final int TranslucentFullScreenTheme = 2131689799;
    }
}
