/*
 * Runs after a refresh delay. While the banner is running but paused, it reschedules itself with
 * the same interval. While the banner is running and not paused, it starts a new ad request. Once
 * the banner has stopped, it does nothing.
 */
package com.talrinex.zplayad.ads.banner;

import com.talrinex.zplayad.core.Logger;

/**
 * 定时刷新任务
 */
class BannerRefreshTask implements Runnable {
    final BannerAD banner;
    final int refreshInterval;

    BannerRefreshTask(BannerAD banner, int refreshInterval) {
        this.banner = banner;
        this.refreshInterval = refreshInterval;
    }

    @Override
    public void run() {
        //广告仍在运行但已暂停，重新开始这个循环
        if (banner.paused && banner.running) {
            Logger.debug("BannerAD", "暂停中，重新循环");
            banner.scheduleRefresh(refreshInterval);
            return;
        }

        if (banner.running) {
            banner.startRequest();
        }
    }
}
