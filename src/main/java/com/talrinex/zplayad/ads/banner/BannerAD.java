/*
 * Shows a rotating banner ad inside a container the caller supplies: the constructor builds the
 * layouts and either requests an ad at once or first runs SDK initialisation. Each request creates
 * a pending WebView and runs a BannerRequestTask; once that page reports full progress,
 * BannerWebViewClient calls showBanner, which makes it current, slides out the previous page and
 * reports the impression. The class is also its own listener, so request, show, failure and click
 * events pass through the overriding methods here, which forward to the caller's listener, send
 * reports and post a BannerRefreshTask after interval seconds. Calling destory clears running,
 * which stops showBanner and the web-client callbacks from acting.
 */
package com.talrinex.zplayad.ads.banner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.talrinex.zplayad.ZplayAD;
import com.talrinex.zplayad.api.Endpoints;
import com.talrinex.zplayad.res.ResourceUtil;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.action.ActionHandler;
import com.talrinex.zplayad.core.ui.WebViewFactory;
import com.talrinex.zplayad.core.ui.DensityUtil;
import com.talrinex.zplayad.core.net.AdReporter;
import com.talrinex.zplayad.core.net.NetworkRequest;
import com.talrinex.zplayad.core.app.AppInfoUtil;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.download.DownloadHandler;
import com.talrinex.zplayad.entity.ADSize;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.entity.AdInfo;

/**
 * <p>
 * banner广告。
 * </p>
 */
public class BannerAD implements BannerADListener {

    /**
     * FIRST until the first banner has been shown without animation; showBanner switches to NEXT
     * only when it also schedules a refresh, that is when interval is above 0.
     */
    enum Phase {
        FIRST,
        NEXT
    }

    private final String tag = "BannerAD";
    /**
     * 50,000 ms, i.e. 50 seconds, is the delay before the ProgressCheckTask that onPageStarted
     * posts for each page load.
     */
    private final int loadTimeout = 50 * 1000;
    /**
     * Set true by the constructor and false only by destory; showBanner and the web-client
     * callbacks do nothing once it is false.
     */
    boolean running;
    boolean paused;
    private Handler handler;
    Activity activity;
    ViewGroup container;
    int adWidth;
    int adHeight;
    int bannerWidth;
    int bannerHeight;
    /**
     * Refresh delay in seconds, read from config on each startRequest; a stored -1 becomes 10, and
     * any value of 0 or below turns off both rotation and retries after failures.
     */
    int interval;
    Phase phase;
    /**
     * Set to an empty string by the constructor and sent as the adLocationID request parameter.
     */
    String adLocationId;
    FrameLayout contentLayout;
    private FrameLayout rootLayout;
    /**
     * pendingWebView holds the page being requested, showBanner promotes it to currentWebView and
     * moves the old current into previousWebView; after a show, pending and current refer to the
     * same view, which startRequest checks before freeing the pending one.
     */
    WebView previousWebView;
    private WebView currentWebView;
    WebView pendingWebView;
    // self bannerADListener implements BannerAdListener.
    BannerADListener selfListener;
    // User Code
    private BannerADListener userListener;
    // 广告标识
    ImageView adFlag;
    /**
     * A 12×12 dp marker at the top left; like adFlag it is re-added after each new WebView so it
     * draws above the ad.
     */
    ImageView lenovoFlag;

    /**
     * Throws a RuntimeException if any argument is null (see checkArgs), and clears whatever the
     * container already holds before adding its own layouts.
     */
    public BannerAD(Activity activity, ViewGroup container, ADSize adsize, BannerADListener bannerADListener) {
        checkArgs(activity, container, adsize, bannerADListener);
        this.activity = activity;
        this.container = container;
        this.adLocationId = "";
        this.selfListener = this;
        this.userListener = bannerADListener;
        this.paused = false;
        this.running = true;
        this.handler = new Handler();
        this.container.removeAllViews();

        // 计算广告大小
        if (adsize.getType() == 1) {
            // Type 1 means the size is in dp and is converted to pixels for this screen; other
            // types use the numbers as given. The same values are sent with each request as the
            // banner size.
            adWidth = DensityUtil.dipToPx(activity, adsize.getWidth());
            adHeight = DensityUtil.dipToPx(activity, adsize.getHeight());
        } else {
            adWidth = adsize.getWidth();
            adHeight = adsize.getHeight();
        }
        bannerWidth = adWidth;
        bannerHeight = adHeight;

        // The root layout fills the container and holds contentLayout, where WebViews and markers
        // are stacked; later children of a FrameLayout draw on top of earlier ones.
        rootLayout = new FrameLayout(activity);
        LayoutParams rootLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.addView(rootLayout, rootLayoutParams);

        contentLayout = new FrameLayout(activity);
        rootLayout.addView(contentLayout);

        // 载入广告标识

        adFlag = new ImageView(activity);
        // The markers are only built here; showBanner adds them to contentLayout after each
        // WebView.
        adFlag.setImageDrawable(ResourceUtil.getDrawable("zplayad_ad_flag", activity));
        FrameLayout.LayoutParams adFlagParams = new FrameLayout.LayoutParams(DensityUtil.dipToPx(activity, 34), DensityUtil.dipToPx(activity, 16));
        adFlagParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        adFlag.setLayoutParams(adFlagParams);

        lenovoFlag = new ImageView(activity);
        lenovoFlag.setImageDrawable(ResourceUtil.getDrawable("zplayad_ad_flag_lenovo", activity));
        FrameLayout.LayoutParams lenovoFlagParams = new FrameLayout.LayoutParams(DensityUtil.dipToPx(activity, 12), DensityUtil.dipToPx(activity, 12));
        lenovoFlagParams.gravity = Gravity.TOP | Gravity.LEFT;
        lenovoFlag.setLayoutParams(lenovoFlagParams);


        String uuid = ConfigStore.getString(activity, "uuid");
        phase = Phase.FIRST;
        // With a stored non-empty uuid the first request starts now; otherwise the SDK's init call
        // runs first, and BannerInitCallback starts the request only if it succeeds.
        if (uuid != null && !"".equals(uuid)) {
            startRequest();
        } else {
            ZplayAD.init(activity, ConfigStore.getString(activity, "appKey"),
                    new BannerInitCallback(this));
        }
    }

    // 计算尺寸
    final ADSize computeFitSize(float originWidth, float originHeight) {
        Logger.debug(tag, "处理前的banner尺寸为:" + originWidth + ":" + originHeight);
        float desWidth = 0;
        float desHeight = 0;

        // Scales the source size to fit adWidth×adHeight while keeping its ratio. With a 320×50
        // slot, a 640×200 source first shrinks by width to 320×100, then by height to 160×50.
        float fullWidth = adWidth;
        float fullHeight = adHeight;

        // The width and height checks run in turn; the height check looks at the height left by
        // the width pass, so when both overflow the tighter limit wins.
        if (originWidth > fullWidth) {
            desWidth = fullWidth;
            desHeight = (desWidth / originWidth) * originHeight;
        }

        if ((desWidth == 0 ? originHeight : desHeight) > fullHeight) {
            desHeight = fullHeight;
            desWidth = (desHeight / originHeight) * originWidth;
        }

        // Reached when the source fits both limits, so it is scaled until one side fills the slot:
        // with 320×50 (ratio 6.4), a 100×50 source has ratio 2, so height fills and it stays
        // 100×50, while 160×25 has ratio 6.4 and becomes 320×50.
        if (desWidth == 0 && desHeight == 0) {
            float w = fullWidth;
            float h = fullHeight;
            float rw = originWidth;
            float rh = originHeight;

            float value = rw / rh;
            if (w / h > value) {
                desHeight = (int) h;
                desWidth = (int) (h * (rw / rh));
            } else {
                desWidth = (int) w;
                desHeight = (int) (w / (rw / rh));
            }
        }

        Logger.debug(tag, "处理后的banner尺寸为:" + desWidth + ":" + desHeight);
        // The casts drop any fraction rather than rounding it.
        return new ADSize((int) desWidth, (int) desHeight);
    }

    /**
     * 开始请求
     */
    final void startRequest() {
        if (activity == null) {
            selfListener.onBannerRequestFailed("参数获取错误");
            return;
        }
        // Read again on every request, so a changed bInterval setting applies from the next round
        // on.
        interval = ConfigStore.getInt(activity, "bInterval");
        if (interval == -1) {
            interval = 10;
        }

        // A new WebView is made for every request and only becomes current once its page has
        // loaded.
        // A pending WebView that never became current (no ad, failed or timed-out load) is freed.
        if (pendingWebView != null && pendingWebView != currentWebView) {
            pendingWebView.destroy();
        }
        // Each WebView gets its own BannerWebViewClient, so the loaded and timedOut flags start
        // clear for this request.
        pendingWebView = WebViewFactory.createWebView(activity);
        pendingWebView.setWebViewClient(new BannerWebViewClient());
        // The request is only built here; BannerRequestTask fills in its parameters off the main
        // thread and sends it afterwards.
        NetworkRequest request = new NetworkRequest(
                Endpoints.Urls.getAdRequestUrlSecondary(), activity);
        new BannerRequestTask(this, request).execute();
    }

    /**
     * interval is in seconds and is converted to milliseconds, e.g. 10 gives 10,000 ms; the task
     * runs on the looper of the thread that constructed this BannerAD.
     */
    final void scheduleRefresh(int interval) {
        Logger.info(tag, "距下一轮广告：" + interval + "秒");
        handler.postDelayed(new BannerRefreshTask(this, interval), interval * 1000);
    }

    private void checkArgs(Activity activity, ViewGroup container,
                           ADSize size, BannerADListener listener) {
        if (activity == null) {
            throw new RuntimeException(
                    "The param \"activity\" should not be null!!");
        }

        if (container == null) {
            throw new RuntimeException(
                    "The param \"container\" should not be null!!");
        }

        if (size == null) {
            throw new RuntimeException("The param \"size\" should not be null!!");
        }

        if (listener == null) {
            throw new RuntimeException(
                    "The param \"listener\" should not be null!!");
        }
    }

    /**
     * Does nothing after destory. Promotes pendingWebView to current; the first banner is added
     * directly and reported as shown, and later ones slide in over the old page.
     */
    private void showBanner() {
        if (running) {
            Logger.info(tag, "展示Banner");
            previousWebView = currentWebView;
            currentWebView = pendingWebView;

            if (previousWebView != null) {
                // The markers are removed and re-added after the new WebView so they stay above it
                // in the stack.
                contentLayout.removeView(adFlag);
                contentLayout.removeView(lenovoFlag);

                contentLayout.addView(currentWebView);
                contentLayout.addView(adFlag);
                contentLayout.addView(lenovoFlag);

                // Both animations move by the view's own width over 800 ms: the old page goes from
                // 0 to -1 (out to the left) while the new one goes from 1 to 0 (in from the
                // right), so they travel side by side.
                Animation outAnim = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, -1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                outAnim.setDuration(800);
                // Completion is left to the two listener classes, which receive this BannerAD;
                // this branch itself neither reports onBannerShow nor schedules a refresh.
                outAnim.setAnimationListener(new PreviousViewAnimationListener(this));

                Animation inAnim = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                inAnim.setDuration(800);
                inAnim.setAnimationListener(new BannerAnimationListener(this));

                currentWebView.setVisibility(View.VISIBLE);
                previousWebView.startAnimation(outAnim);
                currentWebView.startAnimation(inAnim);
            } else {
                // With no previous page to animate, the first banner appears at once and its
                // impression is reported here.
                contentLayout.addView(currentWebView);
                contentLayout.addView(adFlag);
                contentLayout.addView(lenovoFlag);
                selfListener.onBannerShow("展示成功");

                // Rotation starts only after this first successful show; with interval 0 or below
                // the banner stays as it is.
                if (interval > 0) {
                    phase = Phase.NEXT;
                    scheduleRefresh(interval);
                } else {
                    Logger.info(tag, "不轮播");
                }
            }
        }
    }

    /**
     * Clearing running first stops showBanner and the web-client callbacks; views are detached
     * from their layouts before the WebViews are destroyed, and the activity, handler and
     * listeners are released.
     */
    public void destory() {
        running = false;
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            contentLayout = null;
        }

        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;

        }

        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        if (previousWebView != null) {
            previousWebView.destroy();
            previousWebView = null;
        }

        if (currentWebView != null) {
            currentWebView.destroy();
            currentWebView = null;
        }

        if (pendingWebView != null) {
            pendingWebView.destroy();
            pendingWebView = null;
        }

        activity = null;
        handler = null;
        selfListener = null;
        userListener = null;
    }

    @Override
    public void onBannerRequestFailed(String msg) {
        if (userListener != null)
            userListener.onBannerRequestFailed(msg);
        // Also reached for parameter failures from BannerRequestTask; with rotation on, another
        // round is scheduled so the banner tries again.
        if (interval > 0)
            scheduleRefresh(interval);
    }

    @Override
    public void onBannerClick() {
        // Invoked from shouldOverrideUrlLoading inside a try block that ignores exceptions, so a
        // failure while reporting here does not stop the click action.
        if (userListener != null)
            userListener.onBannerClick();
        AdInfo aif = null;
        try {
            // The AdInfo of the ad on screen is read from the current WebView's tag.
            aif = (AdInfo) currentWebView.getTag();
        } catch (Exception e) {
            Logger.info(tag, "onBannerClick() null");
        }

        // Built like the report in onBannerShow, except that the fifth argument is 1 instead of 0.
        AdEvent adEvent = new AdEvent(
                ConfigStore.getString(activity, "appKey"),
                ConfigStore.getString(activity, "uuid"),
                aif.getRequestId(),
                aif.getAdId(),
                1,
                1,
                9999,
                1,
                ConfigStore.getString(activity, "initBackData"),
                aif.getRequestBackData(),
                aif.getDisplayTrackerUrl(),
                aif.getClickTrackerUrl()
        );
        AdReporter.report(activity, adEvent);
        // Also sends a click event with the app's version name and code to the analytics tracker.
        ParamMap map = new ParamMap();
        map.putExtra("SPECIAL_TOKEN", "YOUR_REAPER_TOKEN");
        map.putExtra("SPECIAL_V_NAME", AppInfoUtil.getVersionName(activity));
        map.putExtra("SPECIAL_V_CODE", String.valueOf(AppInfoUtil.getVersionCode(activity)));
        map.putExtra("SPECIAL_CHANNEL", "zplay");
        map.putExtra("version", "1.3.0");
        AnalyticsTracker.getInstance().trackEvent(
                "zplay",
                "click",
                "banner", 0, map);

        Log.i("avatar", "Adco Banner Click");

    }

    @Override
    public void onBannerRequest(String msg) {
        if (userListener != null)
            userListener.onBannerRequest(msg);
    }

    @Override
    public void onBannerShow(String msg) {
        // showBanner sets currentWebView before calling this, and the tag read below depends on
        // that order.
        if (userListener != null)
            userListener.onBannerShow(msg);

        AdInfo aif = (AdInfo) currentWebView.getTag();
        AdEvent adEvent = new AdEvent(
                ConfigStore.getString(activity, "appKey"),
                ConfigStore.getString(activity, "uuid"),
                aif.getRequestId(),
                aif.getAdId(),
                0,
                1,
                9999,
                1,
                ConfigStore.getString(activity, "initBackData"),
                aif.getRequestBackData(),
                aif.getDisplayTrackerUrl(),
                aif.getClickTrackerUrl()
        );
        AdReporter.report(activity, adEvent);

        ParamMap map = new ParamMap();
        map.putExtra("SPECIAL_TOKEN", "YOUR_REAPER_TOKEN");
        map.putExtra("SPECIAL_V_NAME", AppInfoUtil.getVersionName(activity));
        map.putExtra("SPECIAL_V_CODE", String.valueOf(AppInfoUtil.getVersionCode(activity)));
        map.putExtra("SPECIAL_CHANNEL", "zplay");
        map.putExtra("version", "1.3.0");
        AnalyticsTracker.getInstance().trackEvent(
                "zplay",
                "show",
                "banner", 0, map);
        Log.i("avatar", "Adco Banner Show");
    }

    @Override
    public void onBannerShowFailed(String msg) {
        // onLoadTimeout calls this; the retry is scheduled before the caller's listener is told,
        // and a null message skips the caller's callback.
        if (interval > 0)
            scheduleRefresh(interval);
        if (userListener != null && msg != null)
            userListener.onBannerShowFailed(msg);
    }

    /**
     * Only sets the paused flag; no view, load or scheduled task is touched here.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * 广告页面的加载、超时及点击处理。
     */
    class BannerWebViewClient extends WebViewClient {
        final BannerAD banner = BannerAD.this;
        /**
         * Per-page state: loaded stops a second show of the same page, and timedOut makes a late
         * onPageFinished do nothing; onPageStarted resets both.
         */
        private boolean loaded;
        private boolean timedOut;

        public void onLoadTimeout(WebView view) {
            // Acts only while the page is unfinished and the banner is running; timedOut is set
            // before the load is stopped so a later onPageFinished cannot show the page, and the
            // failure path schedules the next round when rotation is on.
            if (!loaded && running) {
                timedOut = true;
                if (view != null) {
                    view.stopLoading();
                }
                selfListener.onBannerShowFailed("页面加载超时");
            }
        }

        /**
         * Notify the host application that a page has finished loading.
         *
         * @param view the WebView that is initiating the callback.
         * @param url  the url of the page.
         */
        public void onPageFinished(final WebView view, String url) {
            if (!timedOut && running) {
                int progress = view.getProgress();
                Logger.info(tag, "Banner进度=" + progress + "%");
                // onPageFinished can arrive before progress reaches 100, so a shortfall is checked
                // again after one second through DelayedProgressCheckTask instead of showing a
                // partly loaded page.
                if (progress >= 100 && !loaded) {
                    selfListener.onBannerRequest("");
                    Logger.info(tag, "banner加载成功");
                    showBanner();
                    loaded = true;
                } else {
                    handler.postDelayed(new DelayedProgressCheckTask(this,
                            view, url), 1000);
                }
            }
        }

        /**
         * Notify the host application that a page has started loading.
         *
         * @param view    the WebView that is initiating the callback.
         * @param url     the url to be loaded.
         * @param favicon ignored
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each load start clears the flags and posts a fresh ProgressCheckTask after
            // loadTimeout, so every load gets its own 50-second window.
            loaded = false;
            timedOut = false;
            if (running) {
                handler.postDelayed(new ProgressCheckTask(this, view),
                        loadTimeout);
            }
        }

        /**
         * WebView的onClick事件 这里是url的不同处理方式
         */
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {

            AdInfo adInfo = (AdInfo) view.getTag();
            // When getIsServerSupport is 0, any link the page opens counts as a click and its URL
            // becomes the target; otherwise only URLs holding the clickFlag marker count, and all
            // other links are blocked.
            if (adInfo.getIsServerSupport() == 0) {
                Logger.info(tag, "服务器无法处理，跳转地址为：" + url);
                adInfo.setTargetUrl(url);
            } else {
                if (!url.contains("clickFlag=zplay")) {
                    return true;
                }
                Logger.info(tag, "检测到跳转 url=" + url);
            }


            try {
                selfListener.onBannerClick();
            } catch (Exception e) {
            }

            // Click type 1 downloads, 2 opens the target through ActionHandler.openWebPage and 3
            // hands it to an external browser; any other value does nothing beyond the click
            // report.
            switch (adInfo.getClickType()) {
                case 1:
                    if (!NetworkRequest.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "当前网络异常", Toast.LENGTH_SHORT).show();
                    } else if (NetworkRequest.isWifi(activity)) {
                        Logger.info(tag, "点击下载");
                        DownloadHandler.handleDownload(activity, adInfo);
                    } else {
                        ActionHandler.showDownloadConfirm(activity,
                                new DownloadClickCallback(this, adInfo));
                    }
                    break;
                case 2:
                    Logger.info(tag, "点击打开网页");
                    if (!NetworkRequest.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "当前网络异常", Toast.LENGTH_SHORT).show();
                    } else if (AppInfoUtil.isValidUrl(adInfo.getTargetUrl(), activity)) {
                        ActionHandler.openWebPage(activity, adInfo, null);
                    }
                    break;
                case 3:
                    if (!NetworkRequest.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, "当前网络异常", Toast.LENGTH_SHORT).show();
                    } else if (AppInfoUtil.isValidUrl(adInfo.getTargetUrl(), activity)) {
                        Logger.info(tag, "点击打开系统浏览器");
                        Uri uri = Uri.parse(adInfo.getTargetUrl());
                        // A specific browser package is targeted when it is installed; otherwise a
                        // plain VIEW intent lets the system pick the handler.
                        if(AppInfoUtil.isAppInstalled(activity,"com.lenovo.browser")){
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(uri);
                            intent.setPackage("com.lenovo.browser");
                            activity.startActivity(intent);
                        }else {
                            Intent intent = new Intent("android.intent.action.VIEW",uri);
                            activity.startActivity(intent);
                        }
                    }
                    break;
            }
            // Returning true in every case keeps the WebView from navigating by itself, so the ad
            // page stays on screen after a click.
            return true;
        }
    }

}
