/*
 * Handles two system broadcasts and ignores any other action. On a completed DownloadManager
 * download it finds the matching DownloadRecord and has DownloadHandler install that record's
 * file. On a newly added package it passes the package name to OpenPkgService.
 */
package com.talrinex.zplayad.module.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrinex.zplayad.core.db.DownloadDao;
import com.talrinex.zplayad.download.DownloadHandler;
import com.talrinex.zplayad.entity.DownloadRecord;

/**
 * 下载完成时安装广告应用，应用安装后交给OpenPkgService
 */
public class ADReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A missing extra yields -1, which becomes the string "-1" used for the lookup.
            String downloadId = String.valueOf(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            DownloadRecord record = DownloadDao.getInstance(context).queryBy("downloadid", downloadId);
            // A completed download with no stored record is ignored.
            if (record != null) {
                DownloadHandler.installApk(context, downloadId, record.getFilePath(), true);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
            Intent service = new Intent(context, OpenPkgService.class);
            // getSchemeSpecificPart drops the scheme, so a URI like package:com.example.app yields
            // com.example.app.
            service.putExtra("pkg", intent.getData().getSchemeSpecificPart());
            context.startService(service);
        }
    }
}
