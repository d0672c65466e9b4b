package com.wellebex.logcollector;

public final class R {

    public static final class string {
		public static final int app_name = 0x7f0e0020;
		public static final int applogColloctor = 0x7f0e0022;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0006;
        public static final int AppTheme = 0x7f0f0007;
    }
}
