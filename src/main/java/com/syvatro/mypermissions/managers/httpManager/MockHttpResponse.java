/*
 * Holds a canned status code and typed body that a listener can hand back instead of a real
 * result.
 */
package com.syvatro.mypermissions.managers.httpManager;

public class MockHttpResponse<ResponseType> {

    public int statusCode;
    public ResponseType mockResponse;

    public MockHttpResponse( int statusCode, ResponseType mockResponse) {
        this.statusCode = statusCode;
        this.mockResponse = mockResponse;
    }
}
