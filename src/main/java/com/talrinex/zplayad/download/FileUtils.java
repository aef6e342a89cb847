/*
 * Helpers for checking whether external storage is mounted, getting its root path, and reading a
 * URL's file extension.
 */
package com.talrinex.zplayad.download;

import android.os.Environment;

public class FileUtils {
	public static String getFileExtension(String url) {
		String extension;
		// Strips the query and fragment first. For example, "a/b.apk?x=1" gives "apk", while
		// "a/b." or "a.b/c" give a single space.
		url = url.replaceAll("[?#].*", "");
		int dotIndex = url.lastIndexOf('.');
		if (dotIndex > 0 && dotIndex > url.lastIndexOf('/')) {
			if (dotIndex + 1 == url.length()) {
				extension = " ";
			} else {
				extension = url.substring(dotIndex + 1, url.length());
			}
		} else {
			extension = " ";
		}
		return extension;
	}

	public static final boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static final String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
