// Stand-in for TyrantDB's game tracker (an analytics service): logs what it is given.
package com.xindong.tyrantdb;

import android.util.Log;

public class TyrantdbGameTracker {
	public static void onChargeOnlySuccess(String orderId, String product, int amount, String currencyType,
			int virtualCurrencyAmount, String payment) {
		Log.i("TyrantdbGameTracker", "onChargeOnlySuccess " + orderId + " " + product + " " + amount + " "
				+ currencyType + " " + virtualCurrencyAmount + " " + payment);
	}
}
