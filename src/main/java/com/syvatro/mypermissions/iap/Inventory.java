/*
 * Two sku-keyed maps filled by IabHelper's queries; adding an entry for a sku already present
 * replaces it, and a lookup of an unknown sku returns null.
 */
package com.syvatro.mypermissions.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The products' details and the owned purchases a store query returned, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * Package-private, so only the billing package creates inventories.
     */
    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Forgets a purchase locally (the store still has it).
     */
    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
