/*
 * Holds one permissions group received from the server: its key and title are copied out of a raw
 * group at construction, together with the two icons passed in. Nothing changes after
 * construction.
 */
package com.syvatro.mypermissions.managers.socialService;

import android.graphics.Bitmap;

import com.syvatro.mypermissions.managers.serverApi.PermissionsGroupsResponseListener;

public class PermissionsGroupServer {
	private String key;
	private String title;
	private Bitmap dashboardIcon;
	private Bitmap filterIcon;

	/**
	 * Package-private, so only classes in this package create instances; a null raw group throws
	 * NullPointerException.
	 */
	PermissionsGroupServer(PermissionsGroupsResponseListener.RawPermissionsGroup appPermissionsGroup, Bitmap dashboardIcon, Bitmap filterIcon)
	{
		this.key = appPermissionsGroup.getKey();
		this.title = appPermissionsGroup.getTitle();
		this.dashboardIcon = dashboardIcon;
		this.filterIcon = filterIcon;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public Bitmap getDashboardIcon() {
		return dashboardIcon;
	}
	
	public Bitmap getFilterIcon() {
		return filterIcon;
	}
	
	
	
}
