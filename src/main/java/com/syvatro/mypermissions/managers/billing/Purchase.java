/*
 * Holds one purchase of a product. It either has Play's purchase data and the token read from that
 * data, or, from the one-argument constructor, no receipt and a null token.
 */
package com.syvatro.mypermissions.managers.billing;

import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3.Products;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of a product: the purchase data Play returned for it (the receipt), or, on debug and
 * staging builds, the product alone with no receipt.
 */
public class Purchase {

	final Products product;
	private final String purchaseData;
	private final String token;

	public Purchase(Products product) {
		this.product = product;
		this.purchaseData = null;
		this.token = null;
	}

	public Purchase(Products product, String purchaseData, String signature) throws JSONException {
		this.product = product;
		this.purchaseData = purchaseData;
		// Throws JSONException when the purchase data is not a JSON object; a missing
		// purchaseToken gives an empty token, not null.
		this.token = new JSONObject(purchaseData).optString("purchaseToken");
	}

	public Products getProduct() {
		return product;
	}

	public String getProductId() {
		return product.getPlayStoreKey();
	}

	public String getToken() {
		return token;
	}

	public String getReceipt() {
		return purchaseData;
	}

	@Override
	public String toString() {
		return "Purchase(" + product + "): " + purchaseData;
	}
}
