/*
 * Hands a downloaded APK to the system installer and, once it is installed, launches the new app
 * by package name.
 */
package com.talrinex.zplayad.core.apk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.app.AppInfoUtil;

import java.io.File;

public class ApkInstaller {

    /** 调起系统安装器安装该文件 */
    public static void install(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // NEW_TASK allows this to start from a non-Activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 打开刚安装的应用 */
    public static void handleInstalled(Context context, String pkg) {
        Logger.info("OpenPkgService", "打开新安装的应用：" + pkg);
        // Does nothing if the package has no launcher entry.
        AppInfoUtil.launchApp(context, pkg);
    }
}
