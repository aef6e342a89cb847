/*
 * Receives the user's answer to the install prompt for a clicked banner ad. A confirmed download
 * passes the ad data to the download handler, and any other answer runs the ad's normal click
 * action. Both paths use the banner's activity.
 */
package com.talrinex.zplayad.ads.banner;

import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.action.ActionHandler;
import com.talrinex.zplayad.download.DownloadHandler;
import com.talrinex.zplayad.entity.AdInfo;

/**
 * 下载点击的回调监听
 */
class DownloadClickCallback implements ActionHandler.InstallCallback {

    final BannerAD.BannerWebViewClient client;
    final AdInfo adInfo;

    DownloadClickCallback(BannerAD.BannerWebViewClient client, AdInfo adinfo) {
        this.client = client;
        this.adInfo = adinfo;
    }

    @Override
    public void onConfirm(boolean isDownload) {
        if (isDownload) {
            Logger.debug("BannerAD", "点击下载");
            DownloadHandler.handleDownload(client.banner.activity, adInfo);
        } else {
            ActionHandler.handleAction(client.banner.activity, adInfo);
        }
    }
}
