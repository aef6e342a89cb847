/*
 * Drives one interstitial ad through prepare, show and destroy for a single Activity. prepare
 * clears old state, then either requests an ad or first runs init when no uuid is stored,
 * continuing in onCallBack. onResponse parses the ad into AdInfo and loads its HTML into a new
 * WebView under a 50-second timeout; onPageFinished then marks it prepared. show puts the WebView
 * in a full-screen Dialog with an ad badge and a close button and reports a display event. Clicks
 * in the page go through IntersititialWebViewClient to reporting, then to a web action or a
 * download. The shared loading and prepared flags let each prepared ad be shown at most once.
 */
package com.talrinex.zplayad.ads.intersititial;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrinex.zplayad.ZplayAD;
import com.talrinex.zplayad.api.Endpoints;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.action.ActionHandler;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.core.device.DeviceInfo;
import com.talrinex.zplayad.core.net.AdReporter;
import com.talrinex.zplayad.core.net.NetworkRequest;
import com.talrinex.zplayad.core.net.ReportCallback;
import com.talrinex.zplayad.core.ui.DensityUtil;
import com.talrinex.zplayad.core.ui.ScreenMode;
import com.talrinex.zplayad.core.ui.WebViewFactory;
import com.talrinex.zplayad.download.DownloadHandler;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.entity.AdInfo;
import com.talrinex.zplayad.interf.InitCallBack;
import com.talrinex.zplayad.res.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插屏广告：请求、预加载页面、全屏展示、点击及关闭
 */
class IntersititialADImpl implements IntersititialController, InitCallBack, ReportCallback {
    private static final String tag = "IntersititialAD";
    /**
     * In milliseconds: 50 * 1000 = 50000, the wait for onPageFinished before the load counts as
     * failed.
     */
    private static final int loadTimeout = 50 * 1000;
    private final Activity activity;
    private final String adLocationId;
    private final IntersititialADListener listener;
    /**
     * Bound to the Looper of the constructing thread, normally the main thread; it runs the load
     * timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced on each successful response and destroyed by release; show adds this same instance
     * to the dialog.
     */
    private WebView webView;
    /**
     * Read by report and the WebViewClient, so events and clicks refer to the ad parsed last.
     */
    private AdInfo adInfo;
    /**
     * Non-null only while the ad is on screen; release dismisses it.
     */
    private Dialog dialog;
    // 页面加载中；加载完成后为prepared，展示一次后需重新prepare
    private boolean loading;
    private boolean prepared;

    IntersititialADImpl(Activity activity, String adLocationId, IntersititialADListener listener) {
        this.activity = activity;
        this.adLocationId = adLocationId;
        this.listener = listener;
    }

    @Override
    public void prepare() {
        // Resets both flags and tears down any dialog and WebView, so each prepare starts from a
        // clean state.
        release();
        String uuid = ConfigStore.getString(activity, "uuid");
        // A missing or empty uuid means init has not succeeded; init reuses the stored appKey and
        // reports back to onCallBack.
        if (uuid != null && !"".equals(uuid)) {
            request();
        } else {
            ZplayAD.init(activity, ConfigStore.getString(activity, "appKey"), this);
        }
    }

    @Override
    public void onCallBack(boolean isSuccess) {
        if (isSuccess) {
            request();
        } else {
            listener.onIntersititialRequestFailed("初始化失败");
        }
    }

    private void request() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        NetworkRequest request = new NetworkRequest(Endpoints.Urls.getAdRequestUrl(), activity);
        request.addParam("appKey", ConfigStore.getString(activity, "appKey"));
        request.addParam("uuid", ConfigStore.getString(activity, "uuid"));
        // Full screen size in pixels, because the interstitial fills the display, e.g. 1080 x 1920
        // in portrait.
        request.addParam("adWidth", dm.widthPixels);
        request.addParam("adHeight", dm.heightPixels);
        request.addParam("adType", 3);
        request.addParam("screenMode", ScreenMode.getScreenMode(activity));
        request.addParam("initBackData", ConfigStore.getString(activity, "initBackData"));
        // Sent as 1 on Wi-Fi and 0 otherwise.
        request.addParam("iswifi", NetworkRequest.isWifi(activity) ? 1 : 0);
        request.addParam("adLocationID", adLocationId);
        request.addParam("plmn", DeviceInfo.getPlmn(activity));
        request.addParam("sdkVersion", "android1.3.0");
        request.addParam("osVersion", DeviceInfo.getOsVersion());
        request.addParam("netEnv", DeviceInfo.getNetEnv(activity));
        request.send(this);
    }

    @Override
    public void onResponse(String data, String errorMessage) {
        // A null body means the HTTP call failed; errorMessage then holds text such as "HTTP 500"
        // or the exception text.
        if (data == null) {
            listener.onIntersititialRequestFailed(errorMessage);
            return;
        }
        try {
            JSONObject dataobj = new JSONObject(data).optJSONObject("data");
            // A reply with no data object is treated as no fill.
            if (dataobj == null) {
                Logger.w(tag, "插屏 无广告");
                listener.onIntersititialRequestFailed("无广告");
                return;
            }
            // Every field is required: any missing key throws JSONException and rejects the whole
            // ad, leaving the earlier adInfo in place.
            AdInfo info = new AdInfo();
            info.setRequestId(dataobj.getString("requestId"));
            info.setRequestBackData(dataobj.getString("requestBackData"));
            info.setAdId(dataobj.getString("adId"));
            info.setHtml(dataobj.getString("html"));
            info.setTargetUrl(dataobj.getString("url"));
            info.setDownloadUrl(dataobj.getString("resUrl"));
            info.setDisplayTrackerUrl(dataobj.getString("displayTrackerUrl"));
            info.setClickTrackerUrl(dataobj.getString("clickTrackerUrl"));
            info.setClickType(dataobj.getInt("clickType"));
            info.setPackageName(dataobj.getString("downloadPackageName"));
            info.setFileName(dataobj.getString("downloadFileName"));
            info.setVersionCode(dataobj.getInt("downloadVersion"));
            info.setIsServerSupport(dataobj.getInt("isServerSupport"));
            adInfo = info;
        } catch (JSONException e) {
            Logger.error(tag, "插屏请求失败", e);
            listener.onIntersititialRequestFailed("插屏请求失败");
            return;
        }
        webView = WebViewFactory.createWebView(activity);
        webView.setWebViewClient(new IntersititialWebViewClient());
        webView.setTag(adInfo);
        // Set before the timeout is posted and the load starts. Whichever of the timeout or
        // onPageFinished runs first clears it, and the other then does nothing.
        loading = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    loading = false;
                    webView.stopLoading();
                    listener.onIntersititialRequestFailed("页面加载超时");
                }
            }
        }, loadTimeout);
        // A null base URL loads the HTML inline as UTF-8; links followed inside it come back
        // through shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "utf-8", null);
    }

    @Override
    public void show() {
        // prepared is true only between onPageFinished and the next show or release, so a second
        // show without a new prepare fails here.
        if (!prepared) {
            listener.onIntersititialShowFailed("广告未准备好");
            return;
        }
        // Cleared at once so the same WebView is never added to a second dialog.
        prepared = false;
        FrameLayout layout = new FrameLayout(activity);
        layout.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView adFlag = new ImageView(activity);
        adFlag.setImageDrawable(ResourceUtil.getDrawable("zplayad_ad_flag", activity));
        // The badge is 34 x 16 dip; at density 2.0 dipToPx gives 68 x 32 px.
        layout.addView(adFlag, new FrameLayout.LayoutParams(DensityUtil.dipToPx(activity, 34),
                DensityUtil.dipToPx(activity, 16), Gravity.BOTTOM | Gravity.LEFT));
        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also destroys the WebView, so the next show needs a full prepare.
                release();
                listener.onIntersititialClose();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layout);
        dialog.show();
        // Type 0 is the display event in AdEvent's numbering.
        report(0);
        listener.onIntersititialShow("展示成功");
    }

    @Override
    public void destroy() {
        // Same teardown as release; no listener callback is made.
        release();
    }

    /** 关闭对话框并释放WebView */
    private void release() {
        // Clearing loading makes a pending timeout or a late onPageFinished ignore the load that
        // is being dropped.
        loading = false;
        prepared = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Combines the stored appKey, uuid and initBackData with the current adInfo. adInfo must be
     * set, so this is only called after a parsed response; type 0 is display and 1 is click.
     */
    private void report(int type) {
        AdReporter.report(activity, new AdEvent(ConfigStore.getString(activity, "appKey"),
                ConfigStore.getString(activity, "uuid"), adInfo.getRequestId(), adInfo.getAdId(), type, 1,
                9999, 1, ConfigStore.getString(activity, "initBackData"), adInfo.getRequestBackData(),
                adInfo.getDisplayTrackerUrl(), adInfo.getClickTrackerUrl()));
    }

    /** 加载完成即准备好；点击规则同banner */
    class IntersititialWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Guarded by loading, so only the first finish of a live load counts, and a finish
            // after the timeout or after release announces nothing.
            if (loading) {
                loading = false;
                prepared = true;
                listener.onIntersititialPrepared("准备完成");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With isServerSupport 0, any navigation counts as a click and its URL becomes the
            // target. Otherwise only URLs that carry the click flag count, and all others are
            // blocked by returning true.
            if (adInfo.getIsServerSupport() == 0) {
                adInfo.setTargetUrl(url);
            } else if (!url.contains("clickFlag=zplay")) {
                return true;
            }
            listener.onIntersititialClick();
            report(1);
            // clickType 1 means download: on Wi-Fi it starts directly; on other networks the user
            // is asked, and a refusal falls back to the web action. Any other clickType goes to
            // handleAction.
            if (adInfo.getClickType() != 1) {
                ActionHandler.handleAction(activity, adInfo);
            } else if (NetworkRequest.isWifi(activity)) {
                DownloadHandler.handleDownload(activity, adInfo);
            } else {
                ActionHandler.showDownloadConfirm(activity, new ActionHandler.InstallCallback() {
                    @Override
                    public void onConfirm(boolean isDownload) {
                        if (isDownload) {
                            DownloadHandler.handleDownload(activity, adInfo);
                        } else {
                            ActionHandler.handleAction(activity, adInfo);
                        }
                    }
                });
            }
            // Returning true keeps the interstitial page itself from navigating away.
            return true;
        }
    }
}
