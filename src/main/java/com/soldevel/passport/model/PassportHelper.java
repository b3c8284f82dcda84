/*
 * Returns the shared CometPassport model and ignores the context.
 */
package com.soldevel.passport.model;

import android.content.Context;

public class PassportHelper {
	public static CometPassport model(Context context) {
		return CometPassport.model();
	}
}
