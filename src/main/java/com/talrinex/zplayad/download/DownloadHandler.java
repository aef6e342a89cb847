/*
 * Decides, for an ad's app package, whether to launch the installed app, start a system download,
 * or continue from an earlier download kept in a local table. handleDownload is the entry point:
 * it fills in missing package and file names, compares the installed version, then checks any
 * stored record against the system DownloadManager's status, deleting stale records and either
 * recursing or starting over. startNewDownload saves into a fixed folder under external storage,
 * reports the start and stores a record keyed by the system download ID. installApk checks that
 * the archive parses, reports completion, updates the record and hands the file to the installer.
 */
package com.talrinex.zplayad.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.db.DownloadDao;
import com.talrinex.zplayad.core.net.AdReporter;
import com.talrinex.zplayad.core.app.AppInfoUtil;
import com.talrinex.zplayad.core.apk.ApkInstaller;
import com.talrinex.zplayad.core.apk.PackageUtil;
import com.talrinex.zplayad.core.config.ConfigStore;
import com.talrinex.zplayad.entity.AdEvent;
import com.talrinex.zplayad.entity.AdInfo;
import com.talrinex.zplayad.entity.DownloadRecord;

import java.io.File;
import java.io.IOException;

public class DownloadHandler {

	/**
	 * The record is written only after enqueue, so its download ID is the one the system assigned.
	 * Any exception inside the try block is caught and shown as a "restricted" toast.
	 */
	private static void startNewDownload(final Activity context, final AdInfo downloadInfo) {
		String fileName = downloadInfo.getFileName();

		DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(downloadInfo.getDownloadUrl());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// 下载的时候在下载栏中显示的名字
		request.setDescription(fileName + "下载中...").setTitle(fileName);


		// 设置文件存放路径
		File file = new File(FileUtils.getExternalStoragePath() + "/.northwind/northwindAD/apk/");
		// exists() is checked first, so an existing folder skips mkdirs. A false result from
		// mkdirs means the folder could not be created.
		if (file.exists() || file.mkdirs()) {

			File apkFile = new File(file, fileName);
			// Rejects file names such as "../x.apk" whose canonical path resolves outside the apk
			// folder.
			if (!isInsideDir(file, apkFile)) {
				Logger.info("DownloadHandler", "文件名无效：" + fileName);
				Toast.makeText(context, "下载[" + fileName + "]失败", Toast.LENGTH_SHORT).show();
				return;
			}
			request.setDestinationUri(Uri.fromFile(apkFile));

			try {
				long downloadId = dManager.enqueue(request);

				// 上报记录一次下载
				reportDownloadStart(context, downloadInfo);
				Toast.makeText(context, "开始进行下载：" + fileName, Toast.LENGTH_SHORT).show();
				Logger.info("DownloadHandler", "开始进行下载任务：" + fileName + "，adID：" + downloadInfo.getAdId() + "，显示的名称：" + fileName + "，下载ID" + downloadId);
				// 创建下载Record
				DownloadRecord record = new DownloadRecord(String.valueOf(downloadId), downloadInfo.getAdId(), downloadInfo.getRequestId(),
						downloadInfo.getRequestBackData(), downloadInfo.getDownloadUrl(), apkFile.getPath(), 1);
				long insertRet = DownloadDao.getInstance(context).insert(record);
				Logger.error("DownloadHandler", "数据库状态码：" + insertRet);
			} catch (Exception ex) {
				// 提示下载受限
				Toast.makeText(context, "下载受限", Toast.LENGTH_SHORT).show();
				Logger.error("DownloadHandler", "下载受限", ex);
			}
		} else {
			Toast.makeText(context, "创建目录失败，下载失败...", Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * Appending the separator keeps a sibling like ".../apkX/a.apk" from matching the prefix
	 * ".../apk". If canonical resolution fails, the child counts as outside.
	 */
	private static boolean isInsideDir(File dir, File child) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return child.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 解析安装包文件的包信息，解析失败时返回 null
	 */
	private static PackageInfo getApkPackageInfo(Context context, String apkFilePath) {
		// A null result for a partial or corrupt archive serves both callers as the integrity
		// check.
		return context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
	}


	/**
	 * Finds the record by system download ID. handleDownload passes needReport false when it finds
	 * a download that had already finished. Reporting happens first, then the record update to
	 * status 2, then the install.
	 */
	public static void installApk(Context context, String downloadID, String filePath, boolean needReport) {
		DownloadRecord record = DownloadDao.getInstance(context).queryBy("downloadid", downloadID);
		File apkFile = new File(filePath);
		if (apkFile.exists()) {
			PackageInfo apkPackageInfo = getApkPackageInfo(context, apkFile.getAbsolutePath());
			if (null == apkPackageInfo) {
				Logger.info("DownloadHandler", "安装包损坏");
				return;
			}

			if (needReport) {
				Logger.info("DownloadHandler", "上报下载完成的事件...");
				// 上报下载完成的事件
				AdReporter.report(
						context,
						new AdEvent(ConfigStore.getString(context,"appKey"), ConfigStore.getString(context,"uuid"), record.getRequestId(), record.getAdId(), 4, 1,
								9999, 1, ConfigStore.getString(context,"initBackData"), record.getRequestBackData(), null, null));

			}

			Logger.debug("tracker","download finish!");
			Logger.debug("tracker","context="+context);
			Logger.debug("tracker","adID="+record.getAdId());

			//上报下载成功
			ParamMap map = new ParamMap();

			map.putExtra("SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
			map.putExtra("SPECIAL_V_NAME",AppInfoUtil.getVersionName(context));
			map.putExtra("SPECIAL_V_CODE", String.valueOf(AppInfoUtil.getVersionCode(context)));
			map.putExtra("SPECIAL_CHANNEL", "northwind");
			map.putExtra("version","1.3.0");

			//上报下载完成
			AnalyticsTracker.getInstance().trackEvent("northwind",
					"downloaded",
					record.getAdId(),
					0,
					map);
			Log.i("avatar", "Download Finish");

			// 更新数据
			record.setPackageName(apkPackageInfo.packageName);
			record.setStatus(2);
			DownloadDao.getInstance(context).update(record);

			// 安装之
			ApkInstaller.install(context, filePath);
		} else {
			Logger.info("DownloadHandler", "安装包不存在");
		}
	}

	/**
	 * Calls itself again after deleting a stale record, so each pass re-runs the version check
	 * before any new download.
	 */
	public static void handleDownload(Activity context, AdInfo downloadInfo) {

		String pkgName = downloadInfo.getPackageName();
		// A missing package name becomes the current time in milliseconds. That placeholder also
		// feeds the default file name below.
		if (pkgName == null || "".equals(pkgName)) {
			pkgName = String.valueOf(System.currentTimeMillis());
			downloadInfo.setPackageName(pkgName);
		}

		int vCode = downloadInfo.getVersionCode();
		String fileName = downloadInfo.getFileName();
		if (fileName == null || "".equals(fileName)) {
			// For example, package "com.x.game" with version 12 gives "com.x.game_12.apk".
			fileName = downloadInfo.getPackageName() + "_" + vCode + ".apk";
			downloadInfo.setFileName(fileName);
		}
		Logger.info("DownloadHandler", "下载地址为" + downloadInfo.getDownloadUrl());

		pkgName =pkgName.trim();
		int previousVersion = PackageUtil.getInstalledVersionCode(context, pkgName);
		Logger.info("DownloadHandler", "当前已经安装的包：[" + pkgName + "]的版本号是：" + previousVersion + ",准备下载的包版本号是：" + vCode);

		// An equal version counts as current: installed 12 against offered 12 launches the app
		// instead of downloading.
		if (previousVersion >= vCode) {
			Logger.info("DownloadHandler", "安装包版本过旧，不下载");
			 AppInfoUtil.launchApp(context, pkgName);
			return;
		} else {
			Logger.info("DownloadHandler", "发现新版本安装包");
			if (FileUtils.isExternalStorageMounted()) {
				// 查询数据库中是否存在该项
				DownloadRecord dbRecord = DownloadDao.getInstance(context).queryBy("resurl", downloadInfo.getDownloadUrl());
				if (dbRecord == null) {
					// 不存在的话，开始下载
					startNewDownload(context, downloadInfo);
				} else {
					Logger.info("DownloadHandler", "广告下载列表中发现该项，检查是否真的正在下载...");
					// 系统数据库中是否真的存在下载记录，判断是我们内存中的记录未删除还是用户在设置中删除了
					String downloadId = dbRecord.getDownloadId();
					DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(Long.parseLong(downloadId));
					Cursor cur = downManager.query(query);
					if (cur.moveToFirst()) {
						Logger.info("DownloadHandler", "系统当前下载列表中发现该项，查看状态");
						String title = cur.getString(cur.getColumnIndex("description"));
						int statusFlag = cur.getInt(cur.getColumnIndex("status"));
						// The cursor is closed before the switch, because later branches may
						// recurse and query again.
						cur.close();
						Logger.info("DownloadHandler", "下载状态为：<desc>=" + title + ";<status>=" + statusFlag);
						// 下载状态：
						// pending 等待下载
						// paused 暂停
						// running 下载中
						// error 下载失败
						// success 下载成功
						switch (statusFlag) {
						// A running download matches no case either, so it is left alone just like
						// pending and paused ones.
						case DownloadManager.STATUS_PENDING:
						case DownloadManager.STATUS_PAUSED:
							// 状态处于等待或者暂停，啥也不用做
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
							Logger.info("DownloadHandler", "下载完成，检查是否存在完整的安装包");
							{
								// 下载成功，启动安装Intent
								String apkFilePath = dbRecord.getFilePath();
								File apkFile = new File(apkFilePath);
								if (apkFile.exists()) {
									// 文件存在，解析其完整性
									Logger.info("DownloadHandler", "文件存在，检查完整性");

									PackageInfo packageInfo = getApkPackageInfo(context, apkFile.getAbsolutePath());
									if (packageInfo == null) {
										// 该下载不完整
										Logger.info("DownloadHandler", "该包下载不完整，那么删除该不完整的包，然后重新进行下载...");
										// The record is removed only once the broken file is gone,
										// so a new download is not started while the old file
										// remains at that path.
										if (apkFile.delete()) {
											// 删除成功，删除数据库记录，重新执行
											DownloadDao.getInstance(context).deleteBy("id", String.valueOf(dbRecord.getId()));
											Logger.info("DownloadHandler", "破损包删除完成，开始重新进行下载...");
											startNewDownload(context, downloadInfo);
										} else {
											// 删除失败，提示
											Logger.info("DownloadHandler", "破损包删除失败，不进行下载...");
											Toast.makeText(context, "下载[" + fileName + "]失败", Toast.LENGTH_SHORT).show();
										}
									} else {
										// 文件完整，启动安装Intent
										Logger.info("DownloadHandler", "包完整，准备安装");
										installApk(context, downloadId, apkFile.getAbsolutePath(), false);
									}
								} else {
									Logger.info("DownloadHandler", "文件不存在，重新下载");
									DownloadDao.getInstance(context).deleteBy("id", String.valueOf(dbRecord.getId()));
									startNewDownload(context, downloadInfo);
								}
							}
							break;
						case DownloadManager.STATUS_FAILED:
							Logger.info("DownloadHandler", "下载失败，重新下载");
							// 删除失败的记录，避免重新处理时再次命中
							DownloadDao.getInstance(context).deleteBy("id", String.valueOf(dbRecord.getId()));
							// Deleting the record first means the recursive call finds no entry
							// and starts a fresh download instead of hitting the failed one again.
							handleDownload(context, downloadInfo);
							break;
						}
					} else {
						cur.close();
						// 删除数据库中的记录
						// 该下载可能已经删除
						Logger.info("DownloadHandler", "系统当前下载列表中未发现该项，确定为未下载!!!");
						// A missing system row means the download was removed outside this code,
						// so the local record is dropped and the download handled afresh.
						DownloadDao.getInstance(context).deleteBy("id", String.valueOf(dbRecord.getId()));
						handleDownload(context, downloadInfo);
					}
				}
			} else {
				Toast.makeText(context, "没有可用sd卡，下载失败...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Unlike the completion event, this report carries the ad's display and click tracker URLs.
	 */
	private static void reportDownloadStart(Activity context, AdInfo adInfo) {
		AdReporter.report(
				context,
				new AdEvent(ConfigStore.getString(context,"appKey"), ConfigStore.getString(context,"uuid"), adInfo.getRequestId(), adInfo.getAdId(), 2, 1, 9999, 1,
						ConfigStore.getString(context,"initBackData"), adInfo.getRequestBackData(), adInfo.getDisplayTrackerUrl(), adInfo.getClickTrackerUrl()));

	}



}
