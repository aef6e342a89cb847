/*
 * Handles the end of the banner's show animation. It reports the show to the banner's listener and
 * removes and destroys the previous WebView. When the refresh interval is positive, it moves the
 * banner to the NEXT phase and schedules the next refresh. Start and repeat events do nothing.
 */
package com.talrinex.zplayad.ads.banner;

import android.view.animation.Animation;

import com.talrinex.zplayad.core.Logger;

/**
 * 动画完成的响应处理
 */
class BannerAnimationListener implements Animation.AnimationListener {
    final BannerAD banner;

    BannerAnimationListener(BannerAD banner) {
        this.banner = banner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        banner.selfListener.onBannerShow("展示成功");

        //移除上一次的广告并释放资源
        if (banner.previousWebView != null) {
            banner.contentLayout.removeView(banner.previousWebView);
            // The view is taken out of the layout before destroy, so a destroyed WebView is not
            // left attached to the content layout.
            banner.previousWebView.destroy();
        }

        if (banner.interval > 0) {//轮播
            Logger.debug("BannerAD", "开始轮播,时间" + banner.interval + "秒");
            // With NEXT set, the response handler hides the next pending WebView instead of
            // resizing the content layout again.
            banner.phase = BannerAD.Phase.NEXT;
            banner.scheduleRefresh(banner.interval);
        } else {
            Logger.debug("BannerAD", "不轮播");
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
