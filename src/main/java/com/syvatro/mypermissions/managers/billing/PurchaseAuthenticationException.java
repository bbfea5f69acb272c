/*
 * Checked exception with the four standard Exception constructors, each passing the message and
 * cause on unchanged. It does not extend InAppBillingException, so catching one never catches the
 * other.
 */
package com.syvatro.mypermissions.managers.billing;

public class PurchaseAuthenticationException extends Exception {

	private static final long serialVersionUID = -1359442095696450060L;

	public PurchaseAuthenticationException() {
		super();
	}

	public PurchaseAuthenticationException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PurchaseAuthenticationException(final String detailMessage) {
		super(detailMessage);
	}

	public PurchaseAuthenticationException(final Throwable throwable) {
		super(throwable);
	}

}
