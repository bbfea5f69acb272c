/*
 * Turns a completed HTTP request into a typed callback. A non-200 status throws. A body whose
 * "result" is "ok" has its "response" field parsed by Gson into the subclass's bean type, passed
 * to processServerResponseOk and then handed to cacheRequest. Any other result reads an error code
 * and message. It maps the code to ServerErrorMessages, and either clears the stored session (code
 * 13) or reports a ServerFaultException through onOperationFailed. setManager must be called
 * before a code-13 response arrives, because the session is cleared through that manager.
 */
package com.syvatro.mypermissions.managers.httpManager;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseServerResponseListener<ResponseBean> implements HttpManager.HttpResponseListener {

    /**
     * The class Gson parses the "response" field into.
     */
    private final Class<ResponseBean> responseType;
    private HttpManager manager;

    public BaseServerResponseListener(Class<ResponseBean> response) {
        responseType = response;
    }

    @Override
    public final void onRequestCompleted(HttpManager.HttpRequest request) throws Exception {
        // The IOException propagates out of onRequestCompleted to HttpManager's caller, and
        // onOperationFailed is not called here.
        if (request.getResponseCode() != 200) {
            throw new IOException("Bad Response code: " + request.getResponseCode());
        }

        String fullResponse = request.getResponseStreamAsString();
        JSONObject fullResponseJson = new JSONObject(fullResponse);

        // getString throws JSONException when "result" is missing, which also propagates.
        if (fullResponseJson.getString("result").equals("ok")) {
            String responseBody = fullResponseJson.optString("response");
            if (responseBody == null) {
                responseBody = fullResponseJson.optJSONObject("response").toString();
            }
            ResponseBean response = BL_ManagerDelegator.gson.fromJson(responseBody, responseType);
            processServerResponseOk(response);
            // Runs only after the subclass has processed the bean, and receives the raw full body,
            // not the inner response.
            cacheRequest(fullResponse);
        } else {
            // For errors the "response" field must be an object holding errorCode and
            // errorMessage.
            fullResponseJson = fullResponseJson.getJSONObject("response");

            int errorCode;
            try {
                errorCode = fullResponseJson.getInt("errorCode");
                // The message is read only to require that it exists. Its text is not used; the
                // thrown exception takes the enum's default message.
                fullResponseJson.getString("errorMessage");
            } catch (JSONException e) {
                // A missing code or message is only printed, and the method returns without any
                // failure callback.
                processParsingError(e);
                return;
            }

            // Codes with no matching constant map to Unknown, so code 42 gives a
            // ServerFaultException with message "UNKNOWN".
            ServerErrorMessages errorType = ServerErrorMessages.getResponse(errorCode);
            // An expired session is handled silently by clearing the stored id; subclasses get no
            // failure callback for it.
            if (errorType == ServerErrorMessages.NoSuchSessionId) {
                manager.getManager(MyPreferencesManager.class).setSessionId(null);
            } else {
                onOperationFailed(request, new ServerFaultException(errorType));
            }
        }
    }

    protected void cacheRequest(String fullResponse) {}

    private void processParsingError(JSONException e) {
        e.printStackTrace();
    }

    /**
     * Default does nothing, so server faults are dropped unless a subclass overrides this.
     */
    @Override
    public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {

    }

    protected abstract void processServerResponseOk(ResponseBean response);

    public void setManager(HttpManager manager) {
        this.manager = manager;
    }

    public static enum ServerErrorMessages {
        Unknown(-1, "UNKNOWN"),
        EmailAlreadyVerified(0, "Email already verified"),
        NullSession(1, "Null session"),
        NullEmailToken(2, "Null emailtoken"),
        NullEmail(3, "Null email"),
        NoSuchEmailToken(4, "No such emailtoken in DB"),
        InvalidProductId(5, "Invalid product id"),
        NoSuchPasswordToken(6, "No such passwordtoken in DB"),
        UserAlreadyExists(7, "User exists"),
        NullPassword(8, "Null password"),
        UserNotFound(9, "User not found"),
        WrongPassword(10, "Non matching password"),
        NullUdidOrVersion(11, "Null udid or version"),
        ServiceNotInServices(12, "Service not in services"),
        NoSuchSessionId(13, "No such session Id");

        private int responseCode;
        private String defaultMessage;

        private ServerErrorMessages(int responseCode, String defaultMessage) {
            this.responseCode = responseCode;
            this.defaultMessage = defaultMessage;
        }

        /**
         * Linear scan over all constants; the first with a matching code wins.
         */
        private static final ServerErrorMessages getResponse(int responseCode) {
            for (ServerErrorMessages x : values()) {
                if (x.responseCode == responseCode) {
                    return x;
                }
            }
            return Unknown;
        }
    }

    /**
     * An IOException subtype whose message is the error type's default text; getErrorType lets
     * handlers branch on the code.
     */
    public static class ServerFaultException extends IOException {

        private static final long serialVersionUID = -9026633249664788834L;

        private ServerErrorMessages errorType;

        public ServerFaultException(ServerErrorMessages errorType) {
            super(errorType.defaultMessage);
            this.errorType = errorType;
        }

        public ServerErrorMessages getErrorType() {
            return errorType;
        }
    }
}
