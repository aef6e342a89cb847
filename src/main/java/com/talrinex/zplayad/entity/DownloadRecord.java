/*
 * Record of one ad app download, keyed by the DownloadManager id stored as a string. When that
 * download completes, ADReceiver finds the record by this id and hands its filePath to
 * DownloadHandler.installApk. The constructor fixes every field except id and packageName;
 * afterwards only id, status and packageName can change.
 */
package com.talrinex.zplayad.entity;

/**
 * 广告应用的下载记录，status 1为下载中，2为下载完成
 */
public class DownloadRecord {
    /**
     * Stays 0 until setId is called, because the constructor never sets it.
     */
    private long id;
    private String downloadId;
    private String adId;
    private String requestId;
    private String requestBackData;
    private String resUrl;
    private String filePath;
    private int status;
    /**
     * Not set by the constructor, so it is null until setPackageName is called;
     * DownloadHandlerTest finds it filled once the download completes.
     */
    private String packageName;

    public DownloadRecord(String downloadId, String adId, String requestId, String requestBackData,
                          String resUrl, String filePath, int status) {
        this.downloadId = downloadId;
        this.adId = adId;
        this.requestId = requestId;
        this.requestBackData = requestBackData;
        this.resUrl = resUrl;
        this.filePath = filePath;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public String getAdId() {
        return adId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestBackData() {
        return requestBackData;
    }

    public String getResUrl() {
        return resUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
