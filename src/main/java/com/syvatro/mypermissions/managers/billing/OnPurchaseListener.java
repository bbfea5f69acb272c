/*
 * Adds a completion callback and an error callback that carries an InAppBillingException.
 */
package com.syvatro.mypermissions.managers.billing;

public interface OnPurchaseListener extends InAppBillingListener {

	public void onCompleted(Purchase purchase);

	public void onError(InAppBillingException ex);

}
