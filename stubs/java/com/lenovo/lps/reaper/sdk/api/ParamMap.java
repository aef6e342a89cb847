/*
 * Stand-in for the outside analytics service's parameter map (see AnalyticsTracker): holds the
 * extras of one event so that the stand-in tracker can log them.
 */
package com.lenovo.lps.reaper.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamMap {
    private final Map<String, String> extras = new LinkedHashMap<String, String>();

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    @Override
    public String toString() {
        return extras.toString();
    }
}
