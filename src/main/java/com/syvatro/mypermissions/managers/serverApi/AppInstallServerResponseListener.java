/*
 * Defines a listener whose reply bean carries a pro status string and a pro expiration number,
 * handed to the base listener by its class.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class AppInstallServerResponseListener  extends BaseServerResponseListener<AppInstallServerResponseListener.AppInstallBean> {
	
	public AppInstallServerResponseListener() {
		super(AppInstallBean.class);
	}

	public static class AppInstallBean {

		private long proExpiration;
		private String proStatus;

		final public long getProExpiration() {
			return proExpiration;
		}

		final public String getProStatus() {
			return proStatus;
		}

		
	}

}
