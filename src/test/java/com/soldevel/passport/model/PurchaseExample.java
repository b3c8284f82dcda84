package com.soldevel.passport.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nhn.android.appstore.iap.payment.NIAPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServer;

/**
 * The game's part of a purchase, run by Robolectric as the host: mvn -q test -Dtest=PurchaseExample
 * [-DsvrId=.. -DproductID=.. -Dmark=..]. The store stand-in answers unpaid, so it ends in a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {
	@Test
	public void run() throws Exception {
		System.setProperty("passport.payHost", new PayServer().host());
		NIAPActivity.products.put("gem100", 3300);

		CometPassport model = CometPassport.model();
		model.m_appid = "1001";
		model.m_uid = "10001";
		model.m_uname = "player1";
		model.m_incoming_pay_level = 1;
		model.m_advertising_id = "sample-ad-id";
		model.m_passport_delegete = new GameDelegate();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KoreaNHNIapHelper.class)
				.putExtra("svrId", System.getProperty("svrId", "1"))
				.putExtra("productID", System.getProperty("productID", "gem100"))
				.putExtra("mark", System.getProperty("mark", "sample-mark"));
		KoreaNHNIapHelper activity = Robolectric.buildActivity(KoreaNHNIapHelper.class, intent).setup().get();
		while (!activity.isFinishing()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("finished");
	}
}
