/*
 * The three calls an interstitial offers: prepare loads an ad, show displays it, destroy frees it.
 */
package com.talrinex.zplayad.ads.intersititial;

/**
 * 插屏广告的控制器
 */
interface IntersititialController {
    void prepare();

    void show();

    void destroy();
}
