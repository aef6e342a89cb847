/*
 * When run, asks the client to handle a load timeout for its WebView, and skips the call if the
 * WebView is null.
 */
package com.talrinex.zplayad.ads.banner;

import android.webkit.WebView;

/**
 * 根据加载的进度判断是否认为加载超时
 */
class ProgressCheckTask implements Runnable {
    final BannerAD.BannerWebViewClient client;
    final WebView webView;

    ProgressCheckTask(BannerAD.BannerWebViewClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void run() {
        if (webView != null) {
            client.onLoadTimeout(webView);
        }
    }
}
