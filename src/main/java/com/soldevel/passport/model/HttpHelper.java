/*
 * Sends a form-encoded POST and parses the answer as JSON. Every failure becomes an empty
 * JSONObject, so callers test for fields rather than catch exceptions.
 */
package com.soldevel.passport.model;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HttpHelper {
	/**
	 * POSTs the form body and parses the answer as JSON; an empty JSONObject on any failure.
	 */
	public static JSONObject post(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written as is, so its values must already be encoded, for example with
			// CometPassport.urlencode.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// HttpURLConnection throws here for a 4xx or 5xx status, so those answers also end in
			// the empty object.
			try (InputStream in = conn.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			Log.e("HttpHelper", url, e);
			return new JSONObject();
		}
	}
}
