/*
 * Defines a listener whose reply holds groups, each an id plus permission strings; the public
 * fields have no defaults, so an unfilled bean leaves groups null.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;

public abstract class GroupAppsByPremissionsListener extends BaseServerResponseListener<GroupAppsByPremissionsListener.AppsGroupsByPermissions> {

	public GroupAppsByPremissionsListener() {
		
		super(AppsGroupsByPermissions.class);
		
	}


	public static class AppsGroupsByPermissions{

		public AppsGroup[] groups ;


	}
	public static class AppsGroup {
		public String id ;
		public String[] permissions;

	}

}
