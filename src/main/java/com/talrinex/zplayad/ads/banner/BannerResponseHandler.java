/*
 * Parses the ad server's reply for a banner request and prepares the pending WebView to show the
 * ad. Replies that arrive after the banner has stopped are ignored, and a null reply or empty data
 * is reported as a failure. Otherwise it fills an AdInfo from the data object and stores the
 * refresh interval the server sent. It then sizes the content area from the container width and
 * the banner's aspect ratio, fits the WebView inside that area, lines up the flag views with the
 * WebView and starts loading the ad's HTML.
 */
package com.talrinex.zplayad.ads.banner;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.net.ReportCallback;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.entity.ADSize;
import com.talrinex.zplayad.entity.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BannerRequestTask的接口响应处理
 */
class BannerResponseHandler implements ReportCallback {
    final BannerRequestTask host;

    BannerResponseHandler(BannerRequestTask requestTask) {
        host = requestTask;
    }

    @Override
    public void onResponse(String data, String errorMessage) {
        // A reply that arrives after the banner stopped must not touch views or the listener.
        if (!host.banner.running) {
            return;
        }

        if (data == null && host.banner.selfListener != null) {
            host.banner.selfListener.onBannerRequestFailed(errorMessage);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String datastr = jsonObject.getString("data");
            // An empty string, or the text "null" that org.json's getString returns for a JSON
            // null, counts as no ad; anything else is parsed as an object.
            if (datastr == null || "".equals(datastr) || ("null".equals(datastr) && host.banner.selfListener != null)) {
                host.banner.selfListener.onBannerRequestFailed("无广告");
                Logger.w("BannerAD", "Banner 无广告");
            } else {
                JSONObject dataobj = jsonObject.getJSONObject("data");
                AdInfo adInfo = new AdInfo();
                adInfo.setRequestId(dataobj.getString("requestId"));
                adInfo.setRequestBackData(dataobj.getString("requestBackData"));
                adInfo.setAdId(dataobj.getString("adId"));
                adInfo.setAdWidth(dataobj.getInt("adWidth"));
                adInfo.setAdHeight(dataobj.getInt("adHeight"));
                adInfo.setAdType(dataobj.getInt("adType"));

                adInfo.setHtml(dataobj.getString("html"));
                adInfo.setTargetUrl(dataobj.getString("url"));
                adInfo.setDownloadUrl(dataobj.getString("resUrl"));

                adInfo.setDisplayTrackerUrl(dataobj.getString("displayTrackerUrl"));
                adInfo.setClickTrackerUrl(dataobj.getString("clickTrackerUrl"));
                adInfo.setClickType(dataobj.getInt("clickType"));
                adInfo.setSupportPreDoload(dataobj.getInt("supportPreDoload"));

                // 解析配置数据
                JSONObject configobj = dataobj.getJSONObject("config");
                // The interval is written before the remaining fields are read. If a later key is
                // missing, the banner keeps this new interval even though the request fails.
                host.banner.interval = configobj.getInt("bInterval");
                // 将下发的刷新间隔缓存起来
                ConfigStore.putInt(host.banner.activity, "bInterval", host.banner.interval);

                adInfo.setPackageName(dataobj.getString("downloadPackageName"));
                adInfo.setFileName(dataobj.getString("downloadFileName"));
                adInfo.setVersionCode(dataobj.getInt("downloadVersion"));
                adInfo.setIsServerSupport(dataobj.getInt("isServerSupport"));

                int containerWidth = host.banner.container.getWidth();
                // Before the first layout pass getWidth returns 0, so the width declared in the
                // container's layout params is used instead.
                if (containerWidth == 0) {
                    containerWidth = host.banner.container.getLayoutParams().width;
                }
                Logger.info("BannerAD", "容器宽为：" + containerWidth);
                //按banner的宽高比，由容器宽度计算容器尺寸
                float fixRate = host.banner.bannerWidth/ (float)host.banner.bannerHeight;
                host.banner.adWidth = containerWidth;
                host.banner.adHeight = (int) (host.banner.adWidth / fixRate);
                Logger.debug("BannerAD", "处理后的容器尺寸为：" + host.banner.adWidth + "x" + host.banner.adHeight);

                // A zero size, such as an unlaid container with no fixed width, fails the request
                // before any view is changed.
                if (host.banner.adWidth == 0 || host.banner.adHeight == 0) {
                    host.banner.selfListener.onBannerRequestFailed("Banner请求失败");
                    Logger.w("BannerAD", "Banner Banner请求失败");
                    return;
                }

                // 根据广告尺寸适应容器尺寸
                ADSize size = host.banner.computeFitSize(adInfo.getAdWidth(), adInfo.getAdHeight());
                //fit the size of the webview
                FrameLayout.LayoutParams wvparams = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
                wvparams.gravity = Gravity.CENTER;
                host.banner.pendingWebView.setLayoutParams(wvparams);

                //fit the ad label's position(the same as the webview's position)
                int horizontalMargin = (host.banner.adWidth - size.getWidth()) / 2;
                int verticalMargin = (host.banner.adHeight - size.getHeight()) / 2;
                FrameLayout.LayoutParams adflagparams = (FrameLayout.LayoutParams) host.banner.adFlag.getLayoutParams();
                adflagparams.leftMargin = horizontalMargin;
                adflagparams.bottomMargin = verticalMargin;
                host.banner.adFlag.setLayoutParams(adflagparams);
                FrameLayout.LayoutParams platformparams = (FrameLayout.LayoutParams) host.banner.lenovoFlag.getLayoutParams();
                platformparams.leftMargin = horizontalMargin;
                platformparams.topMargin = verticalMargin;
                host.banner.lenovoFlag.setLayoutParams(platformparams);

                Logger.debug("BannerAD", "wc=" + horizontalMargin + ",hc=" + verticalMargin);
                // The content layout is sized only on the first response. Later responses keep
                // that size and instead hide the new WebView while it loads.
                if (host.banner.phase == BannerAD.Phase.FIRST) {
                    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(host.banner.adWidth, host.banner.adHeight);
                    contentParams.gravity = Gravity.CENTER;
                    host.banner.contentLayout.setLayoutParams(contentParams);
                } else if (host.banner.phase == BannerAD.Phase.NEXT) {
                        /*
                        手动控制隐藏WebView
                        */
                    host.banner.pendingWebView.setVisibility(View.INVISIBLE);
                }

                // The AdInfo travels on the WebView's tag, so code holding the WebView can read
                // this ad's data.
                host.banner.pendingWebView.setTag(adInfo);

                // The HTML is loaded with a null base URL; load progress and completion arrive
                // through the WebView's client.
                host.banner.pendingWebView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "utf-8", null);
            }
        } catch (JSONException e) {
            host.banner.selfListener.onBannerRequestFailed("Banner请求失败");
            Logger.error("BannerAD", "Banner Banner请求失败", e);
        }
    }
}
