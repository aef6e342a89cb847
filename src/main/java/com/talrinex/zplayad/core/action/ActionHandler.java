/*
 * Carries out what happens after an ad click when no direct download starts. showDownloadConfirm
 * asks the user and passes the answer to an InstallCallback. handleAction checks the target URL,
 * then opens it in the system browser or in a full-screen in-app WebView dialog through
 * openWebPage.
 */
package com.talrinex.zplayad.core.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrinex.zplayad.core.app.AppInfoUtil;
import com.talrinex.zplayad.core.ui.WebViewFactory;
import com.talrinex.zplayad.entity.AdInfo;

/**
 * 广告点击后的动作：下载确认、应用内网页、系统浏览器
 */
public class ActionHandler {

    public interface InstallCallback {
        void onConfirm(boolean isDownload);
    }

    /** 移动网络下询问是否下载 */
    public static void showDownloadConfirm(Activity activity, final InstallCallback callback) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, and only the positive button means yes.
                // Dismissing the dialog without a button, such as with the back key, calls no
                // callback.
                callback.onConfirm(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前为移动网络，是否下载？")
                .setPositiveButton("下载", listener)
                .setNegativeButton("取消", listener)
                .show();
    }

    /** 全屏对话框中打开广告的目标网页，listener可为null */
    public static void openWebPage(Activity activity, AdInfo adInfo, DialogInterface.OnDismissListener listener) {
        WebView webView = WebViewFactory.createWebView(activity);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(adInfo.getTargetUrl());
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /** 不下载时的点击动作：clickType 3打开系统浏览器，其他打开应用内网页 */
    public static void handleAction(Activity activity, AdInfo adInfo) {
        // A null or non-http URL stops here after isValidUrl has shown a toast.
        if (!AppInfoUtil.isValidUrl(adInfo.getTargetUrl(), activity)) {
            return;
        }
        if (adInfo.getClickType() == 3) {
            // Some app must handle ACTION_VIEW for this URL; otherwise startActivity throws
            // ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getTargetUrl())));
        } else {
            openWebPage(activity, adInfo, null);
        }
    }
}
