/*
 * Reads package data through PackageManager: the host's package name and the version code of any
 * installed app.
 */
package com.talrinex.zplayad.core.apk;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** 已安装应用的版本号，未安装时为-1 */
    public static int getInstalledVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 is the not-installed value that AppInfoUtil.isAppInstalled tests for.
            return -1;
        }
    }
}
