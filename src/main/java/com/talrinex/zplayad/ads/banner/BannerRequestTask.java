/*
 * Collects the banner ad request's parameters on a background thread and sends the request once
 * back on the main thread. prepareRequest adds app keys, banner size, screen and network details,
 * nearby Wi-Fi names, the serving cell's ID, the package name and, only when the manifest declares
 * both location permissions, a latitude and longitude. Any exception while collecting yields
 * false, and onRequestDone then reports a parameter failure through the banner's own listener
 * instead of sending. Responses go to a BannerResponseHandler built from this task.
 */
package com.talrinex.zplayad.ads.banner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.talrinex.zplayad.core.Logger;
import com.talrinex.zplayad.core.ui.ScreenMode;
import com.talrinex.zplayad.core.net.NetworkRequest;
import com.talrinex.zplayad.core.device.DeviceInfo;
import com.talrinex.zplayad.core.apk.PackageUtil;
import com.talrinex.zplayad.core.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

class BannerRequestTask extends AsyncTask<Void, Void, Boolean> {
    final BannerAD banner;
    final NetworkRequest request;

    BannerRequestTask(BannerAD banner, NetworkRequest request) {
        this.banner = banner;
        this.request = request;
    }

    /**
     * Runs on the worker thread through doInBackground; it returns false rather than throwing, so
     * onRequestDone can choose between sending and reporting a failure.
     */
    protected Boolean prepareRequest(Void... params) {
        try {
            request.addParam("appKey", ConfigStore.getString(banner.activity, "appKey"));
            request.addParam("uuid", ConfigStore.getString(banner.activity, "uuid"));
            // Pixels or the raw values, depending on the ADSize type given to BannerAD.
            request.addParam("adWidth", banner.bannerWidth);
            request.addParam("adHeight", banner.bannerHeight);
            request.addParam("adType", 2);

            request.addParam("screenMode", ScreenMode.getScreenMode(banner.activity));
            request.addParam("initBackData", ConfigStore.getString(banner.activity, "initBackData"));
            request.addParam("iswifi", NetworkRequest.isWifi(banner.activity) ? 1 : 0);
            request.addParam("adLocationID", banner.adLocationId);
            
            request.addParam("plmn", DeviceInfo.getPlmn(banner.activity));
            request.addParam("sdkVersion", "android1.3.0");
            request.addParam("osVersion", DeviceInfo.getOsVersion());
            request.addParam("netEnv", DeviceInfo.getNetEnv(banner.activity));
            
            // The SSIDs from the last Wi-Fi scan results are sent as one list; an empty scan sends
            // an empty list.
            WifiManager wifiManager = (WifiManager)banner.activity.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            List<String> ssids = new ArrayList<String>();
            for(int x=0;x<scanResults.size();x++){
            	ssids.add(scanResults.get(x).SSID);
            }
            request.addParam("wifiList", ssids);
            
            TelephonyManager telephonyManager = (TelephonyManager)banner.activity.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = null;
            try {
                cellLocation = telephonyManager.getCellLocation();
            } catch (SecurityException e) {
                // Without the location permission the cell location is unavailable.
            }
            // cellId stays 0 when no cell location is available or it is neither GSM nor CDMA; for
            // CDMA the base station ID is used.
            int cellId=0;
            
            if(cellLocation != null && cellLocation instanceof GsmCellLocation){
                Logger.info("BannerAD", "GSM");
 				GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
 				cellId=gsmLocation.getCid();
 			}
 			if(cellLocation != null && cellLocation instanceof CdmaCellLocation){
 			    CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
 				cellId=cdmaLocation.getBaseStationId();	
 				 Logger.info("BannerAD", "CDMA");
 			}
 			request.addParam("cellInfo", cellId);
 			
 			
 			String packageName = PackageUtil.getPackageName(banner.activity);
 			request.addParam("packageName", packageName);
			
 	        PackageManager packageManager = banner.activity.getPackageManager();
 			PackageInfo packageInfo =null;
 			try {
 	             packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
 	        } catch (Exception e) {
 	        e.printStackTrace();
 	      	}
 		       
 	        // packageInfo stays null if the lookup failed, and the NullPointerException here is caught
 	        // below as a failed build.
 	        String[] permissions = packageInfo.requestedPermissions;
 	        boolean coarseLocation=false;
 	        boolean fineLocation=false;
 	        // requestedPermissions lists what the manifest declares, not what was granted; it is
 	        // null when none are declared, which also ends in the catch.
 	        for(String s:permissions){
 	        	if("android.permission.ACCESS_COARSE_LOCATION".equals(s))
 	        		coarseLocation=true;
 	        	if("android.permission.ACCESS_FINE_LOCATION".equals(s))
 	        		fineLocation=true;
 	        }
 	        
 	       	// Coordinates are added only when both location permissions are declared; otherwise
 	       	// the string 0.0 is sent for each.
 	       	if(fineLocation&&coarseLocation){
 		 	     Logger.info("BannerAD", "提交位置");
 				 DeviceInfo.LocationInfo location = DeviceInfo.getLocation(banner.activity);
 			     request.addParam("lat", location.latitude);
 			     request.addParam("lng", location.longitude);
 	       	}else{
 	       		 Logger.info("BannerAD", "不提交位置");
 			     request.addParam("lat", "0.0");
 			     request.addParam("lng", "0.0");
 	       	}    
			
			
            return true;
        } catch (Exception e) {
            Logger.error("BannerAD", "", e);
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return prepareRequest(params);
    }

    /**
     * Runs on the main thread. It sends when the parameters were built and also when selfListener
     * is null, as after destory; the failure branch needs that listener.
     */
    protected void onRequestDone(Boolean valid) {
        if (valid || banner.selfListener == null) {
            request.send(new BannerResponseHandler(this));
            super.onPostExecute(valid);
        } else {
            banner.selfListener.onBannerRequestFailed(
                    "参数获取错误");
            Logger.error("BannerAD", "参数获取错误");
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onRequestDone(result);
    }
}
