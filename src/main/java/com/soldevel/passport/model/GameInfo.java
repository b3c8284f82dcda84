package com.soldevel.passport.model;

import android.app.Activity;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.InputStream;
import java.util.Properties;

/**
 * Per game settings, keyed by app id, from games.properties.
 */
public class GameInfo {
	private static final Properties games = new Properties();

	static {
		try (InputStream in = GameInfo.class.getResourceAsStream("games.properties")) {
			games.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String get(String appid, String key) {
		return games.getProperty(appid + "." + key, "");
	}

	/** NHN app id, test key and release key. */
	public static String[] getKoreaNHNAppid(String appid) {
		return get(appid, "nhn").split(",");
	}

	public static String getTalkingDataID(String appid) {
		return get(appid, "talkingdata");
	}

	public static String getTyrant(String appid) {
		return get(appid, "tyrant");
	}

	public static String getAFId(String appid) {
		return get(appid, "appsflyer");
	}

	/** PartyTrack app id and key, or null when the game has none. */
	public static String[] getParty(String appid) {
		String party = get(appid, "partytrack");
		return party.isEmpty() ? null : party.split(",");
	}

	/** Reports the price to Google's conversion tracking when the game has a conversion id. */
	public static void getGoogleConversion(Activity activity, String appid, String price) {
		String conversion = get(appid, "conversion");
		if (!conversion.isEmpty()) {
			String[] id = conversion.split(",");
			AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), id[0], id[1], price, true);
		}
	}
}
