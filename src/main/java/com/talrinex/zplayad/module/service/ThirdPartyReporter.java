/*
 * Runnable that sends one request to a third-party monitoring URL after encoding its query through
 * ADEventReport.encodeUrl, then reads the whole response and logs it.
 */
package com.talrinex.zplayad.module.service;

import android.util.Log;

import com.talrinex.zplayad.core.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 第三方上报
 * 
 */
class ThirdPartyReporter implements Runnable {
	final ADEventReport report;
	final String url;

	ThirdPartyReporter(ADEventReport report, String url) {
		this.report = report;
		this.url = url;
	}

	@Override
	public void run() {
		try {

			// Encoding runs inside the try, so a malformed URL or a network error is caught below
			// and only logged, which ends the thread.
			String urlStr = report.encodeUrl(url);
			URL url = new URL(urlStr);
			Logger.info("ADEventReport", "第三方监播地址:" + urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 允许HttpURLConnection自动重定向
			conn.setInstanceFollowRedirects(true);
			// 设置超时间为5秒
			conn.setConnectTimeout(5 * 1000);
			// 得到输入流
			InputStream inputStream = conn.getInputStream();

			InputStreamReader streamReader = new InputStreamReader(inputStream);

			int offset;
			char[] buffer = new char[1024];
			StringBuffer response = new StringBuffer();
			// The body is read to its end in 1024-char chunks; read returns -1 at the end of the
			// stream.
			while ((offset = streamReader.read(buffer)) != -1) {
				response.append(buffer, 0, offset);
			}

			Logger.info("ADEventReport", "第三方监播结果:" + response.toString()+"   code=");
		} catch (Exception e) {
			Logger.info("ADEventReport", "第三方监播异常:" + Log.getStackTraceString(e));
		}
	}
}
