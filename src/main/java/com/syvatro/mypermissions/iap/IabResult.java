/*
 * Pairs a response code with a message whose text always ends in the code, e.g. "Setup successful.
 * (response: 0)"; only code 0 counts as success.
 */
package com.syvatro.mypermissions.iap;

/**
 * The outcome of an in-app billing operation: the store's response code and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
