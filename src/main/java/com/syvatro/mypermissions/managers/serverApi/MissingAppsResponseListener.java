/*
 * Defines a listener for a reply naming missing apps as strings, handing the bean class to the
 * base listener.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class MissingAppsResponseListener extends BaseServerResponseListener<MissingAppsResponseListener.MissingAppsBean> {

	public MissingAppsResponseListener() {
		super(MissingAppsBean.class);
	}

	
	public static class MissingAppsBean {

		private String[] missingApps;

		/**
		 * The empty start means getMissinsApps yields a zero-length array rather than null if
		 * nothing sets the field.
		 */
		public MissingAppsBean() {
			missingApps = new String[0];
		}

		public String[] getMissinsApps() {
			return missingApps;
		}

	}

}
