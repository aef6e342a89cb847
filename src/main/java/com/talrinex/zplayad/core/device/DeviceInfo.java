/*
 * Reads device and network facts sent as ad request parameters: the carrier PLMN, the OS release,
 * the active network type name and a last known location.
 */
package com.talrinex.zplayad.core.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备信息
 */
public class DeviceInfo {

    public static class LocationInfo {
        public double latitude;
        public double longitude;
    }

    /** 网络运营商 */
    public static String getPlmn(Context context) {
        // The MCC+MNC of the registered network; this can be empty when the device is not on a
        // cellular network.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 当前网络类型名，无网络时为"" */
    public static String getNetEnv(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Type names such as "WIFI" or "MOBILE"; empty when no network is active.
        return info == null ? "" : info.getTypeName();
    }

    /** 最近一次已知位置，没有时为0.0 */
    public static LocationInfo getLocation(Context context) {
        LocationInfo info = new LocationInfo();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are tried, in the order the system lists them, and the first with
        // a cached fix wins. No new fix is requested, and without location permission
        // getLastKnownLocation throws SecurityException.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                info.latitude = location.getLatitude();
                info.longitude = location.getLongitude();
                break;
            }
        }
        // With no cached fix both fields stay 0.0, which can't be told apart from a real position
        // at 0,0.
        return info;
    }
}
