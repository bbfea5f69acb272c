/*
 * Default validator that accepts every purchase and calls back synchronously, so the listener runs
 * before validate returns. A null listener gets no outcome.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

import com.syvatro.mypermissions.iap.Purchase;

public class PurchaseValidator {
    public void validate(Purchase purchase, OnPurchaseValidatedListener listener) {
        if (listener != null) {
            listener.onPurchaseValidated(true);
        }
    }

    public interface OnPurchaseValidatedListener {
        void onPurchaseValidated(boolean isValid);
    }
}
