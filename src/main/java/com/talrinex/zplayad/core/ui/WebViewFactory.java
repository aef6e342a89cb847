/*
 * Creates WebViews for ad pages with JavaScript enabled and both scroll bars hidden; each caller
 * attaches its own WebViewClient.
 */
package com.talrinex.zplayad.core.ui;

import android.app.Activity;
import android.webkit.WebView;

public class WebViewFactory {

    /** 广告用WebView：开启JavaScript，无滚动条 */
    public static WebView createWebView(Activity activity) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        return webView;
    }
}
