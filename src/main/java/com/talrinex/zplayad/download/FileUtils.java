package com.talrinex.zplayad.download;

import android.os.Environment;

public class FileUtils {
	public static String getFileExtension(String url) {
		String fileExtionsion;
		url = url.replaceAll("[?#].*", "");
		int indOfDot = url.lastIndexOf('.');
		int length = url.length();
		if (indOfDot > 0 && indOfDot > url.lastIndexOf('/')) {
			if (indOfDot + 1 == length) {
				fileExtionsion = " ";
			} else {
				fileExtionsion = url.substring(indOfDot + 1, url.length());
			}
		} else {
			fileExtionsion = " ";
		}
		return fileExtionsion;
	}

	public static final boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static final String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
