/*
 * Builds a JSON body from key-value params, POSTs it on a new background thread and delivers the
 * outcome to a ReportCallback on the main thread. Callers create one request, add params, then
 * call send; the thread reads params when it runs. isWifi and isNetworkAvailable are separate
 * static checks on the active network.
 */
package com.talrinex.zplayad.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 以JSON对象POST参数，后台线程发送，主线程回调
 */
public class NetworkRequest {
    private final String url;
    private final Context context;
    /**
     * Adding the same key twice keeps the last value.
     */
    private final JSONObject params = new JSONObject();

    public NetworkRequest(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /** 字符串、数字，或作为JSON数组发送的List */
    public void addParam(String key, Object value) {
        try {
            // A List becomes a JSONArray; other values go in as they are. JSONObject.put rejects
            // NaN or infinite doubles, and that shows up here as IllegalArgumentException.
            params.put(key, value instanceof List ? new JSONArray((List<?>) value) : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("参数无效：" + key, e);
        }
    }

    /** HTTP 200时回调(响应体, null)，否则(null, 原因) */
    public void send(final ReportCallback callback) {
        // Bound to the main Looper rather than the caller's, so send can be called from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // 10,000 ms each for connecting and for reading.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    // Only 200 counts as success; other 2xx codes are reported as errors, e.g.
                    // "HTTP 204".
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        // Reads in 4096-byte chunks until read returns -1 at end of stream.
                        for (int n; (n = in.read(chunk)) != -1; ) {
                            buf.write(chunk, 0, n);
                        }
                        in.close();
                        body = buf.toString("UTF-8");
                    } else {
                        error = "HTTP " + code;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final String data = body;
                final String message = error;
                // The callback runs once, on the main thread; data is set only after HTTP 200 with
                // a fully read body, and message only on failure.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(data, message);
                    }
                });
            }
        }).start();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // False when there is no active network.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Requires a connected network, not just a present one; a network that is still connecting
        // returns false.
        return info != null && info.isConnected();
    }
}
