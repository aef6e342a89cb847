/*
 * Stand-in for an outside analytics service that no registry serves: it only writes each tracked
 * event, with its extras, to the log. Not part of the SDK.
 */
package com.lenovo.lps.reaper.sdk;

import android.util.Log;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value, ParamMap params) {
        Log.i("AnalyticsTracker", category + "/" + action + "/" + label + "/" + value + " " + params);
    }
}
