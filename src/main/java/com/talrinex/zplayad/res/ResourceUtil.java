/*
 * Looks up a drawable by its resource name in the calling app's own package. It returns null when
 * getIdentifier finds no such name, which it signals with id 0.
 */
package com.talrinex.zplayad.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 按名称读取应用资源
 */
public class ResourceUtil {

    /**
     * 名为name的drawable，不存在时返回null
     */
    public static Drawable getDrawable(String name, Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : resources.getDrawable(id);
    }
}
