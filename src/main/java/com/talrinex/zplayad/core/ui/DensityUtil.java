/*
 * Converts dip to pixels using the current display density.
 */
package com.talrinex.zplayad.core.ui;

import android.content.Context;

public class DensityUtil {

    /** dip转为像素 */
    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 rounds to nearest: 34 dip at density 1.5 gives 51.0 + 0.5 = 51.5, which is
        // cast to 51.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
