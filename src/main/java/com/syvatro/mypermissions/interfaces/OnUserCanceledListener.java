/*
 * A single callback with no arguments, for signalling that the user cancelled.
 */
package com.syvatro.mypermissions.interfaces;

public interface OnUserCanceledListener {
	public void onUserCanceled();
}
