/*
 * Runs after a delay and calls the client's onPageFinished again for the stored WebView and URL,
 * giving the page-finished handling another check of load progress. It does nothing if either the
 * WebView or the URL is null.
 */
package com.talrinex.zplayad.ads.banner;

import android.webkit.WebView;

import com.talrinex.zplayad.core.Logger;

/**
 * 延迟1秒后再次检查进度
 */
class DelayedProgressCheckTask implements Runnable {
    final BannerAD.BannerWebViewClient client;
    final WebView webView;
    final String url;

    DelayedProgressCheckTask(BannerAD.BannerWebViewClient client, WebView webView, String url) {
        this.client = client;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        Logger.debug("BannerAD", "过1秒后再次检测进度");
        if (webView != null && url != null) {
            client.onPageFinished(webView, url);
        }
    }
}
