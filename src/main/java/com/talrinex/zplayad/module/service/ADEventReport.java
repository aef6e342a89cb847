/*
 * Started service that reports one ad event per start. It reads the serialized event from the
 * intent and sends it, with stored config, to the ad server through a NetworkRequest whose result
 * goes to ReportResultListener. For display (type 0) and click (type 1) events it also calls each
 * matching third-party URL on its own thread through ThirdPartyReporter, which calls back into
 * encodeUrl.
 */
package com.talrinex.zplayad.module.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talrinex.zplayad.api.Endpoints;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.net.NetworkRequest;
import com.talrinex.zplayad.core.config.ConfigStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 广告事件上报
 * 
 */
public class ADEventReport extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent must carry the event under the key "entity"; the cast assumes an AdEvent was
		// put there.
		AdEvent entity = (AdEvent) intent.getSerializableExtra("entity");
		reportEvent(entity);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 事件上报：上报到广告服务器，展示和点击事件同时上报到第三方监播地址
	 * 
	 * @param event
	 */
	private void reportEvent(final AdEvent event) {
		// 上报
		Logger.info("ADEventReport", "上报:" + event.getAdId());
		NetworkRequest request = new NetworkRequest(
				Endpoints.Urls.getReportUrl(), getApplicationContext());
		request.addParam("appKey", event.getAppKey());
		request.addParam("uuid", event.getUuid());
		request.addParam("requestId", event.getRequestId());
		request.addParam("adId", event.getAdId());
		request.addParam("type", event.getType());
		request.addParam("screenStatus", event.getScreenStatus());
		request.addParam("dispTime", event.getDispTime());
		request.addParam("dispStatus", event.getDispStatus());
		// initBackData is read from stored config rather than the event, so every report carries
		// the value last saved under that key.
		request.addParam("initBackData",
				ConfigStore.getString(ADEventReport.this, "initBackData"));
		request.addParam("requestBackData", event.getRequestBackData());
		request.send(new ReportResultListener(this, event));
		// The server report is handed off before any third-party call, and other type values get
		// only the server report.
		switch (event.getType()) {
		case 0:
			// 展示
			String[] dispUrls = event.getDispUrls();
			for (int i = 0; i < dispUrls.length; i++) {
				reportThirdParty(dispUrls[i], "展示", event);
			}

			break;
		case 1:
			// 点击监播
			String[] clickUrls = event.getClickUrls();
			for (int i = 0; i < clickUrls.length; i++) {
				reportThirdParty(clickUrls[i], "点击", event);
			}
			break;
		default:
			break;
		}
	}

	// 向第三方上报
	private void reportThirdParty(final String url, String type,
			final AdEvent event) {
		// 上报
		Logger.info("ADEventReport", "准备上报第三方");

		new Thread(new ThirdPartyReporter(this, url)).start();
	}

	/*
	 * 对URL中的参数值进行URL编码
	 */
	public String encodeUrl(String uriStr) throws UnsupportedEncodingException {
		// Everything up to and including the first "?" is kept as is; with no "?", indexOf gives
		// -1, the prefix is empty and the whole string is treated as the query.
		String srcURI = uriStr.substring(0, uriStr.indexOf("?") + 1);
		System.out.println(srcURI);
		uriStr = uriStr.substring(uriStr.indexOf("?") + 1);

		StringBuffer buf = new StringBuffer("");
		buf.append(srcURI);
		String[] str = uriStr.split("&");
		System.out.println(str.length);
		for (String string : str) {
			// The limit of 2 keeps any further "=" inside the value, and only the value is
			// encoded; a part without "=" becomes "name=" with an empty value.
			String[] tmp = string.split("=", 2);
			if (tmp.length == 2) {
				buf.append(tmp[0]).append("=")
						.append(URLEncoder.encode(tmp[1], "utf-8"));
			} else {
				buf.append(tmp[0]).append("=");
			}
			buf.append("&");
		}
		String resultStr = buf.toString();
		resultStr = resultStr.substring(0, resultStr.length() - 1);
		return resultStr;
	}
}
