/*
 * There are no setters: the fields are filled from outside, and they read 0 and null when no error
 * was filled.
 */
package com.syvatro.mypermissions.managers.serverApi;

/**
 * The payload of a server reply; on failure it carries the error code and message.
 */
public class _BaseBean {
	private int errorCode;
	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
