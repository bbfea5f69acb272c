/*
 * No-op PurchaseListener, so a caller can override only the callbacks it needs.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

public class PurchaseListenerImpl implements PurchaseListener {

    @Override
    public void onPurchaseCompleted(int result) {

    }

    @Override
    public void onPurchaseFailed(int result, String errorMessage) {

    }

    @Override
    public void onSubscriptionCancelled() {

    }

}
