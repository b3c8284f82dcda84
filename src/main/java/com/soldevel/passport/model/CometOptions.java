package com.soldevel.passport.model;

import android.app.Activity;

import java.util.Locale;

public class CometOptions {
	public static Activity appActivity;
	public static Activity InviteActivity;
	// Locale of the message formats.
	public static Locale lang = Locale.KOREAN;

	/**
	 * host[:port] of the pay server, from the setting passport.payHost.
	 */
	public static String getPayHost() {
		return System.getProperty("passport.payHost");
	}
}
