/*
 * Single-method callback that NetworkRequest.send runs on the main thread with either the response
 * body or a failure reason.
 */
package com.talrinex.zplayad.core.net;

/**
 * 网络请求结果回调：成功时data为响应体，失败时data为null、errorMessage为原因
 */
public interface ReportCallback {
    void onResponse(String data, String errorMessage);
}
