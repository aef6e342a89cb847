/*
 * Callbacks a host app implements to hear about banner request, show, show-failure and click
 * events.
 */
package com.talrinex.zplayad.ads.banner;

/**
 * banner广告的事件监听，由开发者实现
 */
public interface BannerADListener {
    void onBannerRequestFailed(String msg);

    void onBannerClick();

    void onBannerRequest(String msg);

    void onBannerShow(String msg);

    void onBannerShowFailed(String msg);
}
