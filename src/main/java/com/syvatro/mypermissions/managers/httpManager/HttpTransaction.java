/*
 * Pairs an HttpRequest with the HttpResponseListener meant to receive that request's outcome.
 */
package com.syvatro.mypermissions.managers.httpManager;

class HttpTransaction {
	HttpRequest request;
	HttpResponseListener responseListener;

	public HttpTransaction(HttpRequest request, HttpResponseListener responseListener) {
		this.request = request;
		this.responseListener = responseListener;
	}
}
