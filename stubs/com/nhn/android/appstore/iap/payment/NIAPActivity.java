// Stand-in for the NHN store SDK's payment activity (billing is not rebuilt). Products come from
// `products`; a payment answers unpaid (canceled) unless a test called payNextPayment().
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NIAPActivity extends Activity {
	static final String TAG = "NIAPActivity";
	/** Product code to price in KRW, filled by the test or example. */
	public static final Map<String, Integer> products = new HashMap<>();
	/** Payments made, by payment sequence: {product code, price, payload}. */
	public static final Map<String, String[]> payments = new ConcurrentHashMap<>();
	private static volatile boolean payNext;
	public String appId, key;

	public static void payNextPayment() {
		payNext = true;
	}

	protected void initialize(String appId, String key) {
		this.appId = appId;
		this.key = key;
	}

	/** Answers on the UI thread, as the store does. */
	private void answer(Consumer<NIAPResult> callback, JSONObject result) {
		new Handler(Looper.getMainLooper()).post(() -> callback.accept(new NIAPResult(result.toString())));
	}

	protected void requestProductInfos(ArrayList<String> productCodes) {
		JSONArray valid = new JSONArray(), invalid = new JSONArray();
		try {
			for (String code : productCodes) {
				Integer price = products.get(code);
				if (price != null)
					valid.put(new JSONObject().put("productCode", code).put("productPrice", price));
				else
					invalid.put(new JSONObject().put("productCode", code).put("errorMessage", "존재하지 않는 상품입니다."));
			}
			answer(this::onReceivedProductInfos, new JSONObject().put("valid", valid).put("invalid", invalid));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void requestPayment(String productCode, int price, String payload) {
		Log.i(TAG, "requestPayment " + productCode + " " + price + " " + payload);
		try {
			if (!payNext) {
				answer(this::onPaymentCanceled, new JSONObject().put("code", "USER_CANCEL"));
				return;
			}
			payNext = false;
			String seq = "NP" + System.nanoTime();
			payments.put(seq, new String[] {productCode, String.valueOf(price), payload});
			answer(this::onPaymentCompleted, new JSONObject().put("receipt", new JSONObject().put("paymentSeq", seq)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onError(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);
}
