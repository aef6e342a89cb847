/*
 * Starts the first banner request once SDK initialisation succeeds; on failure it only logs, so no
 * request runs and no listener is told.
 */
package com.talrinex.zplayad.ads.banner;

import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.interf.InitCallBack;

class BannerInitCallback implements InitCallBack {
    final BannerAD banner;

    BannerInitCallback(BannerAD banner) {
        this.banner = banner;
    }

    public void onCallBack(boolean isSuccess) {
        if (isSuccess) {
            banner.startRequest();
        } else {
            Logger.info("BannerAD", "AD init unsuccess. please check appKey or network");
        }
    }
}
