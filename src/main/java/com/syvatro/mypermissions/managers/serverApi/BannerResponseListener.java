/*
 * Defines a listener for a banner reply, giving the base listener a bean class whose read-only
 * fields hold a url and an id.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class BannerResponseListener extends BaseServerResponseListener<BannerResponseListener.BannerBean> {

	public BannerResponseListener() {
		super(BannerBean.class);
	}

	public static class BannerBean {
		private String url;
		private String id;

		final public String getId() {
			return id;
		}

		final public String getUrl() {
			return url;
		}

	}

}
