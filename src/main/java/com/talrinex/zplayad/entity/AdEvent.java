/*
 * Immutable, Serializable record of one ad event that ad code builds and the reporting service
 * receives as an Intent extra. It carries values from init (appKey, uuid, initBackData), from the
 * ad request (requestId, adId, requestBackData) and the tracker URLs. The tracker URLs are exposed
 * as arrays of zero or one element.
 */
package com.talrinex.zplayad.entity;

import java.io.Serializable;

/**
 * 上报的广告事件，type：0展示，1点击，2开始下载，4下载完成，5激活
 */
public class AdEvent implements Serializable {
    private final String appKey;
    private final String uuid;
    private final String requestId;
    private final String adId;
    /**
     * An event kind from the class doc's list; the interstitial sends 0 for display and 1 for
     * click.
     */
    private final int type;
    private final int screenStatus;
    private final int dispTime;
    private final int dispStatus;
    private final String initBackData;
    private final String requestBackData;
    private final String displayTrackerUrl;
    private final String clickTrackerUrl;

    public AdEvent(String appKey, String uuid, String requestId, String adId, int type, int screenStatus,
                   int dispTime, int dispStatus, String initBackData, String requestBackData,
                   String displayTrackerUrl, String clickTrackerUrl) {
        this.appKey = appKey;
        this.uuid = uuid;
        this.requestId = requestId;
        this.adId = adId;
        this.type = type;
        this.screenStatus = screenStatus;
        this.dispTime = dispTime;
        this.dispStatus = dispStatus;
        this.initBackData = initBackData;
        this.requestBackData = requestBackData;
        this.displayTrackerUrl = displayTrackerUrl;
        this.clickTrackerUrl = clickTrackerUrl;
    }

    /**
     * A null or empty URL gives an empty array and any other value a one-element array, so
     * reporting code can loop over the result without a null check.
     */
    private static String[] urls(String url) {
        return url == null || "".equals(url) ? new String[0] : new String[]{url};
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAdId() {
        return adId;
    }

    public int getType() {
        return type;
    }

    public int getScreenStatus() {
        return screenStatus;
    }

    public int getDispTime() {
        return dispTime;
    }

    public int getDispStatus() {
        return dispStatus;
    }

    public String getRequestBackData() {
        return requestBackData;
    }

    /** 展示监播地址，没有时为空数组 */
    public String[] getDispUrls() {
        return urls(displayTrackerUrl);
    }

    /** 点击监播地址，没有时为空数组 */
    public String[] getClickUrls() {
        return urls(clickTrackerUrl);
    }
}
