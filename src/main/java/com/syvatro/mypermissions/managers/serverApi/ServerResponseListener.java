/*
 * Binds the base listener to a general reply shape: ServerResponse.class is passed up, so Gson
 * fills a ServerResponse whose response field becomes the bean that the base class dispatches.
 * Subclasses only need processServerResponseOk.
 */
package com.syvatro.mypermissions.managers.serverApi;

public abstract class ServerResponseListener extends BaseServerResponseListener<ServerResponseListener.ServerResponse, ServerResponseListener.GeneralResponseBean>
{
	public ServerResponseListener()
	{
		//send the new type to the base
		super(ServerResponse.class);
	}


	//////////////////////////////////////////////////Helper classes
	public static class ServerResponse extends _HasBean<GeneralResponseBean>
	{
		/**
		 * Gson fills fields by name, so this must match the reply's JSON key.
		 */
		public GeneralResponseBean response;

		@Override
		public GeneralResponseBean getBean()
		{
			return response;
		}
	}


	public static class GeneralResponseBean extends _BaseBean
	{
		/**
		 * Filled by Gson from same-named JSON keys; url is exposed as getShareUrl and state as
		 * getServiceState.
		 */
		private boolean isVerified;
		private String session;
		private String appType;
		private String url;
		private String state;

		public String getAppType()
		{
			return appType;
		}

		public boolean isVerified()
		{
			return isVerified;
		}

		public String getSession()
		{
			return session;
		}

		public String getShareUrl()
		{
			return url;
		}

		public String getServiceState()
		{
			return state;
		}
	}
}
