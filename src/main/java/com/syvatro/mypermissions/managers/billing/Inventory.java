/*
 * Filled by the billing code through the package-private add methods, then queried for owned
 * products. Owned purchases and sku details are keyed maps, while failed purchases are only listed
 * and never count as owned.
 */
package com.syvatro.mypermissions.managers.billing;

import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3.ProductType;
import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3.Products;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The products owned, the purchases whose signature did not verify, and the sku details queried.
 */
public class Inventory {

	private final HashMap<Products, Purchase> purchases = new HashMap<Products, Purchase>();
	private final ArrayList<Purchase> failedPurchases = new ArrayList<Purchase>();
	private final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	void addPurchase(Purchase purchase) {
		// One purchase per product: a second purchase of the same product replaces the first.
		purchases.put(purchase.getProduct(), purchase);
	}

	void addFailedPurchase(Purchase purchase) {
		failedPurchases.add(purchase);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	/**
	 * An empty list when no product matches; the order follows the HashMap and is unspecified.
	 */
	List<Products> getAllOwnedSkus(ProductType productType) {
		final ArrayList<Products> owned = new ArrayList<Products>();
		for (Products product : purchases.keySet()) {
			if (product.getType() == productType) {
				owned.add(product);
			}
		}
		return owned;
	}

	public Products[] getAllProductIds() {
		return purchases.keySet().toArray(new Products[purchases.size()]);
	}
}
