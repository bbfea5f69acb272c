/*
 * Checked exception for in-app billing failures: its four constructors pass the message and cause
 * straight to Exception, and OnPurchaseListener delivers it through onError.
 */
package com.syvatro.mypermissions.managers.billing;

public class InAppBillingException extends Exception {

	private static final long serialVersionUID = -119059167818247990L;

	public InAppBillingException() {
		super();
	}

	public InAppBillingException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InAppBillingException(final String detailMessage) {
		super(detailMessage);
	}

	public InAppBillingException(final Throwable throwable) {
		super(throwable);
	}

}
