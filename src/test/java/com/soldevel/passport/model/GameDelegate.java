package com.soldevel.passport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's delegate in the tests and the example: prints each callback and keeps it in events.
 */
public class GameDelegate implements PassportDelegate {
	public final List<String> events = new ArrayList<>();

	private void told(String event) {
		System.out.println(event);
		events.add(event);
	}

	public void txwyWillPay(String productId, int price, String currency, int count) {
		told("willPay " + productId + " " + price + " " + currency + " " + count);
	}

	public void txwyDidPay(String productId, int price, String currency, int count, String mark) {
		told("didPay " + productId + " " + price + " " + currency + " " + count + " " + mark);
	}

	public void txwyPayCancelled(String mark) {
		told("cancelled " + mark);
	}
}
