// Stand-in for PartyTrack's tracker (an ad service): logs what it is given.
package it.partytrack.sdk;

import android.util.Log;

public class Track {
	public static void payment(String itemName, float price, String currency, int count) {
		Log.i("Track", "payment " + itemName + " " + price + " " + currency + " " + count);
	}
}
