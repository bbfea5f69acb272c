/*
 * Defines a listener for a reply that lists certified apps as strings, passing the bean class to
 * the base listener.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class CertifiedAppsServerResponseListener extends BaseServerResponseListener<CertifiedAppsServerResponseListener.CertifiedAppsBean> {

	public CertifiedAppsServerResponseListener(){
		
		super(CertifiedAppsBean.class);
		
	}
	
	
	public static class CertifiedAppsBean{

		private String[] certified;

		/**
		 * Starts with an empty array, so getCertifiedApps returns zero entries rather than null
		 * when nothing fills the field.
		 */
		public CertifiedAppsBean(){

			certified = new String[0];

		}

		public String[] getCertifiedApps(){

			return certified;

		}

	}
}
