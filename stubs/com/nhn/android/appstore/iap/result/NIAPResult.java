// Stand-in for the NHN store SDK's result: its JSON text.
package com.nhn.android.appstore.iap.result;

public class NIAPResult {
	private final String result;

	public NIAPResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
