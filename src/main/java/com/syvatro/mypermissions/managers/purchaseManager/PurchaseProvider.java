/*
 * Implemented by a component that opens the purchase dialog.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

public interface PurchaseProvider {
    void onShowPurchaseDialog();
}
