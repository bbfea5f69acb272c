/*
 * Parses the signed purchase JSON into the fields the helper and callers need; the item type comes
 * from the caller, not the JSON.
 */
package com.syvatro.mypermissions.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports, from its signed purchase data.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final long purchaseTime;
    private final String token;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // Missing fields do not throw: absent strings become empty and an absent time becomes 0.
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        // Uses "token" when present, else "purchaseToken", else an empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    /**
     * "inapp" or "subs".
     */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    String getToken() {
        return token;
    }
}
