package com.soldevel.passport.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The NHN payment sequence, with its product id, that waits for the pay server's confirmation.
 */
public class CometPreferences {
	static final String PAY_NHN = "PayforNHN";
	static final String PAY_NHN_PRODUCT = "PayforNHNProduct";

	private static SharedPreferences prefs() {
		return CometOptions.appActivity.getSharedPreferences("CometPreferences", Context.MODE_PRIVATE);
	}

	public static void savePayforNHN(String seq, String productId) {
		prefs().edit().putString(PAY_NHN, seq).putString(PAY_NHN_PRODUCT, productId).commit();
	}

	public static String getPayforNHN() {
		return prefs().getString(PAY_NHN, "");
	}

	/** The product id saved with the sequence. */
	public static String getPayforNHNProduct() {
		return prefs().getString(PAY_NHN_PRODUCT, null);
	}

	public static void clearPayforNHN() {
		prefs().edit().remove(PAY_NHN).remove(PAY_NHN_PRODUCT).commit();
	}
}
