/*
 * Public entry point for an interstitial ad. It forwards destroy, prepare and show to a controller
 * built in the constructor, and skips each call if the controller is null.
 */
package com.talrinex.zplayad.ads.intersititial;

import android.app.Activity;

/**
 * 插屏广告位，面向开发者接口
 */
public class IntersititialAD {

    /** 控制器 */
    private IntersititialController controller;

    /**
     * 构造插屏广告，传入加载環境
     * @param activity  上下文环境
     * @param listener 业务事件监听
     */
    public IntersititialAD(Activity activity, IntersititialADListener listener) {
        // The controller is created once here and never replaced, so every later call goes to this
        // same instance.
        controller = new IntersititialADImpl(activity, "", listener);
    }

    /**
     * 销毁插屏广告
     */
    public void destory() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * 准备插屏广告
     */
    public void prepareIntersititial() {
        if (controller != null) {
            controller.prepare();
        }
    }

    /**
     * 展示插屏广告
     */
    public void showIntersititial() {
        if (controller != null) {
            controller.show();
        }
    }
}
