/*
 * Started service that checks whether a package named in the intent was downloaded by this ad
 * code. If the package name has a row in the download table, it deletes the stored APK, reports an
 * install event built from stored config and the record's ad data, removes the row, hands the
 * package to ApkInstaller and sends an analytics event; otherwise it only logs.
 */
package com.talrinex.zplayad.module.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.entity.DownloadRecord;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.apk.ApkInstaller;
import com.talrinex.zplayad.core.app.AppInfoUtil;
import com.talrinex.zplayad.core.db.DownloadDao;
import com.talrinex.zplayad.core.net.AdReporter;
import com.talrinex.zplayad.core.config.ConfigStore;

import java.io.File;

/**
 * 安装检测service
 * 
 */
public class OpenPkgService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info("OpenPkgService", "服务创建！");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Context context = getApplicationContext();
		String pkg = intent.getStringExtra("pkg");
		// A null result means the package was not downloaded through this code, and nothing else
		// happens.
		DownloadRecord record = DownloadDao.getInstance(context).queryBy("packagename", pkg);
		if (record != null) {
			Logger.info("OpenPkgService", "包名：" + pkg + "存在于待安装的表中，认为是广告sdk下载的该应用安装成功...");
			Logger.info("OpenPkgService", "将激活事件上报到服务器...");
			AdEvent event = new AdEvent(ConfigStore.getString(context, "appKey"),
					ConfigStore.getString(context, "uuid"), record.getRequestId(),
					record.getAdId(), 5, 1, 9999, 1, ConfigStore.getString(
							context, "initBackData"), record.getRequestBackData(), null,
					null);
			// 删除apk
			File file = new File(record.getFilePath());
			// The delete result is ignored, so a file that cannot be removed does not stop the
			// report.
			if (file.exists()) {
				file.delete();
			}
			AdReporter.report(context, event);

			// The row is removed only after the event is built, since the event reads requestId,
			// adId and requestBackData from the record; once it is gone, a later start for the
			// same package finds no row and only logs.
			DownloadDao.getInstance(context).deleteBy("id",
					String.valueOf(record.getId()));

			ApkInstaller.handleInstalled(context, pkg);
			

			Logger.debug("tracker", "installation finish!");
			Logger.debug("tracker", "context=" + context);
			Logger.debug("tracker", "adID=" + record.getAdId());

			ParamMap params = new ParamMap();
			params.putExtra("SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
			params.putExtra("SPECIAL_V_NAME", AppInfoUtil.getVersionName(context));
			params.putExtra("SPECIAL_V_CODE", String.valueOf(AppInfoUtil.getVersionCode(context)));
			params.putExtra("SPECIAL_CHANNEL", "adnova");
			params.putExtra("version", "1.3.0");
			AnalyticsTracker.getInstance().trackEvent("Adnova", "installed", record.getAdId(), 0, params);
			Log.i("avatar", "Install Finish");
		} else {
			Logger.info("OpenPkgService", "包名：" + pkg + "不存在于待安装的表中，认为不是广告sdk下载的该应用，不进行任何处理...");
		}

		return START_NOT_STICKY;
	}
}
