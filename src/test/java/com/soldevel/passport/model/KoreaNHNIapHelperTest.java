package com.soldevel.passport.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class KoreaNHNIapHelperTest {
	/**
	 * Static, so one server with one orders map and port serves every test in the class.
	 */
	private static PayServer server;
	private final GameDelegate delegate = new GameDelegate();
	/**
	 * JUnit builds a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> events = delegate.events;

	@Before
	public void logIn() throws Exception {
		if (server == null)
			server = new PayServer();
		// Set again before each test because refusedOrInvalidPurchasesAreCancelled points it at
		// localhost:1.
		System.setProperty("passport.payHost", server.host());
		// Orders are not cleared, so order ids keep rising across tests, and tests find an order
		// by its mark.
		server.logs.clear();
		// The 1100 seen in orders, callbacks and trackers all comes from this price.
		NIAPActivity.products.put("P1", 1100);
		CometPassport model = CometPassport.model();
		// App id 1001 selects the game's entries, such as the NHN key that the tests expect to be
		// NHNKEY1001.
		model.m_appid = "1001";
		model.m_uid = "42";
		model.m_uname = "player";
		model.m_incoming_pay_level = 3;
		model.m_advertising_id = "ad-1";
		model.m_passport_delegete = delegate;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CometPreferences", 0);
	}

	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Launches as the game does and runs until the activity finishes. */
	private static KoreaNHNIapHelper pay(String svrId, String productID, String mark) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KoreaNHNIapHelper.class)
				.putExtra("svrId", svrId).putExtra("productID", productID).putExtra("mark", mark);
		// setup() takes the activity through create, start and resume, as a real launch would.
		KoreaNHNIapHelper activity = Robolectric.buildActivity(KoreaNHNIapHelper.class, intent).setup().get();
		runUntil(activity::isFinishing);
		return activity;
	}

	private static String orderOf(String mark) {
		// Orders hold {amount, mark}. get() throws when no order carries the mark, which fails the
		// test.
		return server.orders.entrySet().stream().filter(e -> e.getValue()[1].equals(mark)).findFirst().get().getKey();
	}

	private static String logged(String tag) {
		// The joined text of every log line under the tag, so that contains() can search the
		// messages.
		return ShadowLog.getLogsForTag(tag).toString();
	}

	/**
	 * Resolves the app's string resource by name, so the expected toast follows the resources.
	 */
	private static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "string", RuntimeEnvironment.getApplication().getPackageName()));
	}

	@Test
	public void payOpensTheStorePaymentForTheServersOrder() throws Exception {
		KoreaNHNIapHelper activity = pay("7", "P1", "m1");
		assertEquals("NHNKEY1001", activity.key);
		String order = orderOf("m1");
		assertEquals("1100", server.orders.get(order)[0]);
		// The payload given to the store is the server's order id, and verify uses it to map the
		// payment back to that order.
		assertTrue(logged("NIAPActivity").contains("requestPayment P1 1100 " + order));
		assertEquals(List.of("willPay P1 1100 KRW 1", "cancelled m1"), events);
	}

	@Test
	public void testUsersGetTheTestKey() throws Exception {
		// The user name testuser3 makes the helper pick the test key.
		CometPassport.model().m_uname = "testuser3";
		assertEquals("NHNTESTKEY1001", pay("7", "P1", "m").key);
	}

	@Test
	public void completedPaymentIsVerifiedReportedAndCleared() throws Exception {
		NIAPActivity.payNextPayment();
		pay("7", "P1", "m2");
		// The SUBMIT and CONSUME log posts can arrive after the activity finishes.
		runUntil(() -> server.logs.size() == 2);
		assertEquals(List.of("SUBMIT", "CONSUME"), server.logs);
		assertEquals(List.of("willPay P1 1100 KRW 1", "didPay P1 1100 KRW 1 m2"), events);
		assertEquals("", prefs().getString("PayforNHN", ""));
		assertTrue(logged("AppsFlyerLib").contains("sendTrackingWithEvent purchase 1100"));
		for (String tracker : new String[] {"Track", "TyrantdbGameTracker", "TDGAVirtualCurrency", "AdWordsConversionReporter"})
			assertTrue(tracker, logged(tracker).contains("1100"));
	}

	@Test
	public void savedSequenceIsVerifiedAgainAtLaunch() throws Exception {
		// A payment that is paid but not yet verified: sequence SEQ-R, whose payload OR is an
		// order for m3.
		NIAPActivity.payments.put("SEQ-R", new String[] {"P1", "1100", "OR"});
		server.orders.put("OR", new String[] {"1100", "m3"});
		prefs().edit().putString("PayforNHN", "SEQ-R").putString("PayforNHNProduct", "P1").commit();
		// Null extras mean no new purchase, so only the saved sequence is handled.
		pay(null, null, null);
		assertTrue(ShadowToast.showedToast(string("ERROR_PAY_RETRY")));
		assertEquals(List.of("didPay P1 1100 KRW 1 m3"), events);
		assertEquals("m3", CometPassport.model().m_mark);
		assertEquals("", prefs().getString("PayforNHN", ""));
	}

	@Test
	public void refusedVerifyKeepsTheSavedSequence() throws Exception {
		// The server refuses this sequence with "unknown paymentseq". The cancel uses the model's
		// m_mark, and the saved sequence stays for a later launch.
		prefs().edit().putString("PayforNHN", "SEQ-UNKNOWN").commit();
		CometPassport.model().m_mark = "m4";
		pay(null, null, null);
		assertTrue(ShadowToast.showedToast(String.format(string("ERROR_PAY_FAILED"), "unknown paymentseq")));
		assertEquals(List.of("cancelled m4"), events);
		assertEquals("SEQ-UNKNOWN", prefs().getString("PayforNHN", ""));
	}

	@Test
	public void refusedOrInvalidPurchasesAreCancelled() throws Exception {
		pay("", "P1", "m5");
		assertTrue(ShadowToast.showedToast(String.format(string("ERROR_PAY_FAILED"), "serverId is empty")));
		pay("7", "NOPE", "m6");
		assertTrue(ShadowToast.showedToast("존재하지 않는 상품입니다."));
		System.setProperty("passport.payHost", "localhost:1");
		pay("7", "P1", "m7");
		assertTrue(ShadowToast.showedToast(String.format(string("ERROR_PAY_FAILED"), "05")));
		assertEquals(List.of("cancelled m5", "cancelled m6", "cancelled m7"), events);
	}

	@Test
	public void storeErrorOnlyToasts() throws Exception {
		Intent intent = new Intent().putExtra("productID", "P1");
		KoreaNHNIapHelper activity = Robolectric.buildActivity(KoreaNHNIapHelper.class, intent).create().get();
		// A store error is toasted as message[code], a null result gets a fixed text, and the
		// activity stays open.
		activity.onError(new NIAPResult("{\"code\":\"E1\",\"message\":\"store down\"}"));
		assertEquals("store down[E1]", ShadowToast.getTextOfLatestToast());
		activity.onError(null);
		assertEquals("결과값이 비었습니다. [Result=NULL]", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void receiptOrLicencesFinish() throws Exception {
		Intent intent = new Intent().putExtra("productID", "P1");
		KoreaNHNIapHelper activity = Robolectric.buildActivity(KoreaNHNIapHelper.class, intent).create().get();
		assertFalse(activity.isFinishing());
		// A receipt callback finishes the activity, and so does a licence callback.
		activity.onReceivedReceipt(new NIAPResult("{}"));
		assertTrue(activity.isFinishing());
		activity = Robolectric.buildActivity(KoreaNHNIapHelper.class, intent).create().get();
		activity.onReceivedLicenses(new NIAPResult("{}"));
		assertTrue(activity.isFinishing());
	}
}
