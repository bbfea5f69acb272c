/*
 * Binds an anonymous sign-in reply to a bean holding an object id and a session string, by passing
 * that bean class to the base listener.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class AnonymousSigninResponseListener extends BaseServerResponseListener<AnonymousSigninResponseListener.AnonymousBean> {

	public AnonymousSigninResponseListener() {
		super(AnonymousBean.class);
	}

	public static class AnonymousBean {
		private String objectId;
		private String session;

		public String getObjectId() {
			return objectId;
		}


		/**
		 * Exposes the session field under the SessionID name; the setter below writes the same
		 * field, while the object id has no setter here.
		 */
		final public String getSessionID() {
			return session;
		}

		final public void setSessionID(String sessionID) {
			this.session = sessionID;
		}

	}

}
