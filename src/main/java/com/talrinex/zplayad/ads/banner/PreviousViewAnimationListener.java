/*
 * Hides the outgoing banner WebView the moment its slide-out animation ends.
 */
package com.talrinex.zplayad.ads.banner;

import android.view.View;
import android.view.animation.Animation;

/**
 * 旧广告滑出后隐藏，避免在BannerAnimationListener移除它之前跳回原位
 */
class PreviousViewAnimationListener implements Animation.AnimationListener {
    final BannerAD banner;

    PreviousViewAnimationListener(BannerAD banner) {
        this.banner = banner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The field is read when the animation ends, not when the listener is built, so it acts on
        // whatever view BannerAD holds then; null means there is nothing to hide.
        if (banner.previousWebView != null) {
            banner.previousWebView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
