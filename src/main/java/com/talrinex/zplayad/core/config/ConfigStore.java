/*
 * Keeps SDK settings such as appKey, uuid and initBackData in a private SharedPreferences file,
 * with typed get and put wrappers.
 */
package com.talrinex.zplayad.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的配置存储（SharedPreferences）
 */
public class ConfigStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zplayad_config", Context.MODE_PRIVATE);
    }

    /** 不存在时返回null */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** 不存在时返回-1 */
    public static int getInt(Context context, String key) {
        // A stored -1 can't be told apart from a missing key.
        return prefs(context).getInt(key, -1);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following getString in the same process sees it.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
