// Stand-in for AppsFlyer's tracker (an ad service): logs what it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	static final String TAG = "AppsFlyerLib";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey " + key);
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking");
	}

	public static void setCurrencyCode(String currencyCode) {
		Log.i(TAG, "setCurrencyCode " + currencyCode);
	}

	/**
	 * Only logs, unlike AppsFlyer's SDK, which reports the event to AppsFlyer.
	 */
	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i(TAG, "sendTrackingWithEvent " + eventName + " " + eventValue);
	}
}
