/*
 * Builds endpoint URLs by appending a path to one of two base URLs; all three ad-request getters
 * return the same address.
 */
package com.talrinex.zplayad.api;

public class Endpoints {

    public static final class Urls {

		/**
		 * Public and mutable; the getters concatenate on every call, so a changed base URL applies
		 * to all later requests.
		 */
		public static String serviceUrl = "https://service.adplatform.example/ad/ssp/1.0/";
		public static String trackerUrl = "https://tracker.adplatform.example/ad/ssp/1.0/";
		
        //初始化URL
        public static String getInitUrl() {
            return serviceUrl + "init";
        }
        
        //广告请求URL
        public static String getAdRequestUrl() {
            return serviceUrl + "adRequest";
        }
        //广告请求URL
        public static String getAdRequestUrlSecondary() {
            return serviceUrl + "adRequest";
        }
        //广告请求URL
        public static String getAdRequestUrlTertiary() {
            return serviceUrl + "adRequest";
        }

        //广告报告URL
        public static String getReportUrl() {
            return  trackerUrl + "report";
        }
        
    }

}
