/*
 * Keeps Play's JSON for one sku together with its product type, keyed by the productId read from
 * that JSON.
 */
package com.syvatro.mypermissions.managers.billing;

import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3.ProductType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one sku, as the JSON Play returns for it.
 */
public class SkuDetails {

	private final ProductType productType;
	private final String sku;
	private final String json;

	public SkuDetails(ProductType productType, String json) throws JSONException {
		this.productType = productType;
		// getString throws when productId is missing, so no SkuDetails exists without a sku.
		this.sku = new JSONObject(json).getString("productId");
		this.json = json;
	}

	String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "SkuDetails(" + productType + "): " + json;
	}
}
