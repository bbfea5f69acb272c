/*
 * Billing contract: check an owned subscription, buy a product by id, cancel, and read cached
 * product details. Outcomes arrive later through the given PurchaseListener.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

import android.app.Activity;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.iap.SkuDetails;

public abstract class PurchaseManager extends BaseManager {

    public abstract void checkIfSubscribed(Activity activity, PurchaseListener listener);
    public abstract void purchase(Activity activity, String purchasable, PurchaseListener listener);
    public abstract void cancelSubscription(Activity activity, PurchaseListener listener);
    public abstract SkuDetails getSkuDetails(String productId);

}
