/*
 * Shows a long toast over CometOptions.appActivity, which must be set first.
 */
package com.soldevel.passport.model;

import android.widget.Toast;

public class NotifyWnd {
	public static void show(String text) {
		Toast.makeText(CometOptions.appActivity, text, Toast.LENGTH_LONG).show();
	}
}
