/*
 * Mutable holder for one ad as the ad server sends it. Callers fill it field by field through the
 * setters and read it back through the getters. Nothing is validated, so unset strings stay null
 * and unset ints stay 0. DownloadHandlerTest builds one by hand, setting an ad id, request id,
 * download URL, package name, file name and version code, and then passes it to
 * DownloadHandler.handleDownload.
 */
package com.talrinex.zplayad.entity;

/**
 * 广告服务器下发的一条广告
 */
public class AdInfo {
    /**
     * The request id and back data are opaque strings carried with the ad; DownloadRecord has
     * fields of the same names.
     */
    private String requestId;
    private String requestBackData;
    private String adId;
    /**
     * Width and height stay 0 until set, and nothing here checks that they are positive.
     */
    private int adWidth;
    private int adHeight;
    private int adType;
    private String html;
    private String targetUrl;
    private String downloadUrl;
    private String displayTrackerUrl;
    private String clickTrackerUrl;
    private int clickType;
    private int supportPreDoload;
    /**
     * In DownloadHandlerTest, the stored DownloadRecord carries this same package name once the
     * download completes, and the app with this package is launched after install.
     */
    private String packageName;
    private String fileName;
    /**
     * With versionCode 3 and the demo apk already installed, DownloadHandlerTest expects
     * handleDownload to start the installed app rather than enqueue a download.
     */
    private int versionCode;
    private int isServerSupport;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestBackData() {
        return requestBackData;
    }

    public void setRequestBackData(String requestBackData) {
        this.requestBackData = requestBackData;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDisplayTrackerUrl() {
        return displayTrackerUrl;
    }

    public void setDisplayTrackerUrl(String displayTrackerUrl) {
        this.displayTrackerUrl = displayTrackerUrl;
    }

    public String getClickTrackerUrl() {
        return clickTrackerUrl;
    }

    public void setClickTrackerUrl(String clickTrackerUrl) {
        this.clickTrackerUrl = clickTrackerUrl;
    }

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public void setSupportPreDoload(int supportPreDoload) {
        this.supportPreDoload = supportPreDoload;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getIsServerSupport() {
        return isServerSupport;
    }

    public void setIsServerSupport(int isServerSupport) {
        this.isServerSupport = isServerSupport;
    }
}
