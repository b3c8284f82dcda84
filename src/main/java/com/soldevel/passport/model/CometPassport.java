/*
 * Holds the logged-in player's data in one static instance reached through model(), which the pay
 * flow reads and fills. It also hands a pay cancel on to the game's delegate and gives callers a
 * UTF-8 form encoder for request bodies.
 */
package com.soldevel.passport.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's one shared model, filled at login.
 */
public class CometPassport {
	public static final String SDK_Ver = "1.0";
	private static final CometPassport s_model = new CometPassport();

	public String m_appid;
	public String m_uid;
	public String m_uname;
	public String m_mark;
	public int m_incoming_pay_level;
	public String m_advertising_id;
	public PassportDelegate m_passport_delegete;

	public static CometPassport model() {
		return s_model;
	}

	/**
	 * Calls the delegate directly, so m_passport_delegete must be set first or this throws
	 * NullPointerException.
	 */
	public void passportPayCancelled(String mark) {
		m_passport_delegete.txwyPayCancelled(mark);
	}

	/**
	 * UTF-8 form encoding; null gives "".
	 */
	public static String urlencode(String s) {
		// Form encoding turns a space into "+" and "&" into "%26", so "a b&c" becomes "a+b%26c".
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
