package com.wellebex.gmubase.badge;

import android.content.Context;

/**
 * The app icon's badge; keeps the application context for it.
 */
public class HsBadgeManager {

    private static Context mContext = null;

    public static void initBadgeManager(Context context) {
        mContext = context.getApplicationContext();
    }
}
