/*
 * Defines a listener for a reply listing trusted apps, each an app id plus a private app type; the
 * bean's public array starts empty, so an unfilled reply yields zero entries.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class TrustedAppsResponseListener extends BaseServerResponseListener<TrustedAppsResponseListener.TrustedAppsBean> {
	
	public TrustedAppsResponseListener(){
		
		super(TrustedAppsBean.class);
		
	}
	
	public static class TrustedAppsBean{
		
		public TrustedApp[] trusted;
		
		public TrustedAppsBean(){ 
			
			trusted = new TrustedApp[0];
			
		}
		
	}
	public static class TrustedApp{

		@SuppressWarnings("unused")
		private String appType;
		public String appId;

	}
	

}
