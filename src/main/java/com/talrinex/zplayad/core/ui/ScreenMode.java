/*
 * Reads the current screen orientation of an Activity for ad requests.
 */
package com.talrinex.zplayad.core.ui;

import android.app.Activity;

public class ScreenMode {

    /** 屏幕方向，Configuration.ORIENTATION_* */
    public static int getScreenMode(Activity activity) {
        // Values come from Configuration: 1 is portrait and 2 is landscape.
        return activity.getResources().getConfiguration().orientation;
    }
}
