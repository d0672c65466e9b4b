/*
 * Reports whether a client app is installed by asking PackageManager for its package info; each
 * public check only passes its own fixed package name.
 */
package com.wellebex.sharegmu.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * @desc 检查客户端是否安装
 */
public class CheckClientUtil {

    public static boolean isWxInstall(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isQQInstall(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    public static boolean isWeiboInstall(Context context) {
        return isInstalled(context, "com.sina.weibo");
    }

    public static boolean isDingdingInstall(Context context) {
        return isInstalled(context, "com.alibaba.android.rimet");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // The info itself is unused: reaching the return means the package was found, and
            // NameNotFoundException means it was not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
