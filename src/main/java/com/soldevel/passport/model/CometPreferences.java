package com.soldevel.passport.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The NHN payment sequence that waits for the pay server's confirmation.
 */
public class CometPreferences {
	static final String PAY_NHN = "PayforNHN";

	private static SharedPreferences prefs() {
		return CometOptions.appActivity.getSharedPreferences("CometPreferences", Context.MODE_PRIVATE);
	}

	public static void savePayforNHN(String seq) {
		prefs().edit().putString(PAY_NHN, seq).commit();
	}

	public static String getPayforNHN() {
		return prefs().getString(PAY_NHN, "");
	}

	public static void clearPayforNHN() {
		prefs().edit().remove(PAY_NHN).commit();
	}
}
