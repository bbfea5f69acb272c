package com.syvatro.mypermissions.managers.httpManager;

/**
 * Receives the parsed response of a request as ResponseType.
 */
public abstract class HttpResponseListener<ResponseType>{

	/**
	 * A mock response that can be given back instead of the result of a real request.
	 */
	public MockHttpResponse<ResponseType> mockResponse;

	final Class<ResponseType> responseType;

	protected HttpResponseListener(Class<ResponseType> responseType) {
		this.responseType = responseType;
	}

	protected HttpResponseListener(Class<ResponseType> responseType, MockHttpResponse<ResponseType> mockResponse) {
		this.responseType = responseType;
        this.mockResponse = mockResponse;
	}

	public abstract void onRequestCompleted(ResponseType jsonResponseObject);

    @SuppressWarnings("unused")
    public void onError(HttpRequest httpRequest) { }
}
