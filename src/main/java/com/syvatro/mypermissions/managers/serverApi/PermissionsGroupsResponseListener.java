/*
 * Defines a listener for a reply listing permission groups, each with a key, a title and two icon
 * strings. The bean class goes to the base listener, and the bean defaults to an empty group
 * array, so an unfilled reply returns no groups rather than null.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class PermissionsGroupsResponseListener extends BaseServerResponseListener<PermissionsGroupsResponseListener.ServerPermissionsGroupsBean> {

	public PermissionsGroupsResponseListener() {
		super(ServerPermissionsGroupsBean.class);
	}

	public static class ServerPermissionsGroupsBean {

		private RawPermissionsGroup[] groups;

		public ServerPermissionsGroupsBean() {
			groups = new RawPermissionsGroup[0];
		}

		public RawPermissionsGroup[] getPermissionsGroups() {
			return groups;
		}

	}
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing listener instance.
	 */
	public class RawPermissionsGroup { 

		private String key;
		private String title;
		private String dashboardIcon;
		private String filterIcon; 


		final public String getKey() {
			return key;
		}
		final public String getTitle() {
			return title;
		}
		final public String getDashboardIcon() {
			return dashboardIcon;
		}

		final public String getFilterIcon() {
			return filterIcon;
		}

	}

}
