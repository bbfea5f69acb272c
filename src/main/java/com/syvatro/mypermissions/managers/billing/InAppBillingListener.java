/*
 * Callbacks for a billing flow that was cancelled or that failed.
 */
package com.syvatro.mypermissions.managers.billing;

public interface InAppBillingListener {

    public void onCancel();

    public void onFailed();
}
