/*
 * Callbacks a host app implements to follow an interstitial through prepare, show, click and
 * close, with messages for request and show failures.
 */
package com.talrinex.zplayad.ads.intersititial;

/**
 * 插屏广告的事件监听，由开发者实现
 */
public interface IntersititialADListener {
    void onIntersititialPrepared(String msg);

    void onIntersititialRequestFailed(String msg);

    void onIntersititialShow(String msg);

    void onIntersititialShowFailed(String msg);

    void onIntersititialClick();

    void onIntersititialClose();
}
