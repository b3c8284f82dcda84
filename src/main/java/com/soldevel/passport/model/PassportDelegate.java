package com.soldevel.passport.model;

/**
 * Implemented by the game and set on the model after login.
 */
public interface PassportDelegate {
	void txwyWillPay(String productId, int price, String currency, int count);

	void txwyDidPay(String productId, int price, String currency, int count, String mark);

	void txwyPayCancelled(String mark);
}
