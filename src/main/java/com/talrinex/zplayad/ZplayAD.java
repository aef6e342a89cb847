/*
 * Registers the host app with the ad server. It stores the app key, then posts the app key,
 * package name, SDK version and OS version to the init endpoint. When the reply holds a data
 * object with uuid and initBackData, both are saved in ConfigStore for later ad requests. The
 * callback runs on the main thread and reports success only when both values were saved.
 */
package com.talrinex.zplayad;

import android.content.Context;

import com.talrinex.zplayad.api.Endpoints;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.apk.PackageUtil;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.core.device.DeviceInfo;
import com.talrinex.zplayad.core.net.NetworkRequest;
import com.talrinex.zplayad.core.net.ReportCallback;
import com.talrinex.zplayad.interf.InitCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK入口：向广告服务器注册应用，保存下发的uuid和initBackData。
 */
public class ZplayAD {

    public static void init(Context context, String appKey, final InitCallBack callBack) {
        // Only the application context is captured by the response callback, which may run after
        // the caller's Activity has gone.
        final Context appContext = context.getApplicationContext();
        // The key is stored before the request, so a later prepare can re-run init with it even if
        // this attempt fails.
        ConfigStore.putString(appContext, "appKey", appKey);
        NetworkRequest request = new NetworkRequest(Endpoints.Urls.getInitUrl(), appContext);
        request.addParam("appKey", appKey);
        request.addParam("packageName", PackageUtil.getPackageName(appContext));
        request.addParam("sdkVersion", "android1.3.0");
        request.addParam("osVersion", DeviceInfo.getOsVersion());
        request.send(new ReportCallback() {
            @Override
            public void onResponse(String data, String errorMessage) {
                boolean success = false;
                try {
                    // A null body (network or HTTP failure) or a missing data object leaves
                    // success false. A missing uuid or initBackData throws and is logged below; if
                    // only initBackData is missing, uuid has already been stored.
                    JSONObject dataobj = data == null ? null : new JSONObject(data).optJSONObject("data");
                    if (dataobj != null) {
                        ConfigStore.putString(appContext, "uuid", dataobj.getString("uuid"));
                        ConfigStore.putString(appContext, "initBackData", dataobj.getString("initBackData"));
                        success = true;
                    }
                } catch (JSONException e) {
                    Logger.error("ZplayAD", "初始化响应解析失败", e);
                }
                // errorMessage is null when the HTTP call succeeded but parsing failed, so the log
                // then ends in "null".
                Logger.info("ZplayAD", "初始化" + (success ? "成功" : "失败：" + errorMessage));
                if (callBack != null) {
                    callBack.onCallBack(success);
                }
            }
        });
    }
}
