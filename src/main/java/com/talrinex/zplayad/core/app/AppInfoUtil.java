/*
 * Static helpers about the host and other apps. They cover version name and code, install checks
 * built on PackageUtil's -1 value, launching an app by package name, and a URL scheme check that
 * shows a toast when it fails.
 */
package com.talrinex.zplayad.core.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.talrinex.zplayad.core.apk.PackageUtil;

/**
 * 宿主应用及其他应用的信息
 */
public class AppInfoUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the host's own package can't be found.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        return PackageUtil.getInstalledVersionCode(context, context.getPackageName());
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return PackageUtil.getInstalledVersionCode(context, pkg) != -1;
    }

    /** 以新任务启动应用，没有启动入口时不做处理 */
    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** http或https地址有效，其他地址提示并返回false */
    public static boolean isValidUrl(String url, Context context) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return true;
        }
        // The toast is a side effect of every failed check, so callers should not show their own
        // as well.
        Toast.makeText(context, "链接地址无效", Toast.LENGTH_SHORT).show();
        return false;
    }
}
