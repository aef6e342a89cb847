/*
 * Callback for the ad-server event report; it only logs the outcome and changes no state.
 */
package com.talrinex.zplayad.module.service;

import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.net.ReportCallback;

/**
 * 上报结果监听类
 */
class ReportResultListener implements ReportCallback {
	final AdEvent event;
	final ADEventReport report;

	ReportResultListener(ADEventReport report,
			AdEvent event) {
		this.report = report;
		this.event = event;
	}

	@Override
	public void onResponse(final String result, String message) {
		// Only a null result counts as failure; any other result, even an empty one, is logged as
		// success.
		if (result == null) {
			Logger.info("ADEventReport", "事件：" + event + "上报失败");
		} else {
			Logger.info("ADEventReport", "事件：" + event + "上报成功");
		}
	}
}
