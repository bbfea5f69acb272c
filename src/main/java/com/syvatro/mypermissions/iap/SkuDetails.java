/*
 * Reads one product entry's JSON; only malformed JSON throws, and a missing productId or price
 * becomes an empty string.
 */
package com.syvatro.mypermissions.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;

    /**
     * The type comes from the query, not the JSON, so it matches the type the entry was asked for.
     */
    SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    /**
     * "inapp" or "subs".
     */
    public String getType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
