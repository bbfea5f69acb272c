/*
 * Fixes the response bean to GeneralResponseBean and can wrap a parent listener. When a parent is
 * given, successful responses and failures are both forwarded to it, so a chain of listeners
 * delivers each event to the outermost one that overrides the callbacks. Without a parent both
 * callbacks do nothing.
 */
package com.syvatro.mypermissions.managers.httpManager;

import com.syvatro.mypermissions.managers.HttpManager;

public abstract class ServerResponseListener extends BaseServerResponseListener<ServerResponseListener.GeneralResponseBean> {

    /**
     * Null when built with the no-argument constructor, in which case nothing is forwarded.
     */
    private ServerResponseListener listener;

    public ServerResponseListener() {
        super(GeneralResponseBean.class);
    }

    public ServerResponseListener(ServerResponseListener parentListener) {
        super(GeneralResponseBean.class);
        this.listener = parentListener;
    }

    @Override
    protected void processServerResponseOk(GeneralResponseBean response) {
        if (listener != null) {
            listener.processServerResponseOk(response);
        }
    }

    @Override
    public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
        if (listener != null) {
            listener.onOperationFailed(request, e);
        }
    }

    /**
     * Gson fills these fields by name from the "response" object. Fields absent from the JSON stay
     * null or false.
     */
    public static class GeneralResponseBean {

        private String appType;
        private boolean isVerified;
        private String session;
        private String url;
        private String state;

        public String getAppType() {
            return appType;
        }

        public boolean isVerified() {
            return isVerified;
        }

        public String getSession() {
            return session;
        }

        /**
         * Returns the "url" field of the response.
         */
        public String getShareUrl() {
            return url;
        }

        public String getServiceState() {
            return state;
        }
    }
}
