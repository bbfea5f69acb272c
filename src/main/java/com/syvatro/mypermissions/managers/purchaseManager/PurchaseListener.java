/*
 * Outcomes of billing calls. Failures from PurchaseManagerImpl carry code 0.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

public interface PurchaseListener {
    void onPurchaseCompleted(int result);
    void onPurchaseFailed(int result, String errorMessage);
    void onSubscriptionCancelled();
}
