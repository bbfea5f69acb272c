/*
 * Defines a listener for a reply carrying permission groups per app id. The bean holds detailed
 * entries; getPermissionsForAppId scans them and converts the match into the AppPermissions type
 * used elsewhere.
 */
package com.syvatro.mypermissions.managers.serverApi;

import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean.AppPermissions;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean.AppPermissionsGroup;

public abstract class PermissionsResponseListener extends BaseServerResponseListener<PermissionsResponseListener.PermissionsBean> {

	public PermissionsResponseListener() {
		
		super(PermissionsBean.class);
		
	}

	public static class PermissionsBean {

		private AppsPermissions_Detailed[] knownApps;

		public PermissionsBean() {

			knownApps = new AppsPermissions_Detailed[0];

		}

		public AppsPermissions_Detailed[] getKnownAppsPermissions() {

			return knownApps;

		}

		/**
		 * Linear scan that returns the first entry whose id equals appId, skipping null entries,
		 * and returns null when none match or the array is empty. For example, with ids "a" and
		 * "b" and appId "b", it returns the second entry's permissions.
		 */
		public AppPermissions getPermissionsForAppId(String appId) {

			for (AppsPermissions_Detailed appsPermissions_Detailed : knownApps) {

				if (appsPermissions_Detailed != null && appsPermissions_Detailed.id.equals(appId)) {

					return appsPermissions_Detailed.getAppPermissions();

				}

			}

			return null;

		}

	}

	public static class AppsPermissions_Detailed{

		private String id;
		private AppPermissionsGroup[] permissions;

		final public String getId() {
			return id;
		}

		final public AppPermissionsGroup[] getPermissions(){
			return permissions;
		}

		/**
		 * Builds a fresh AppPermissions on each call and sets this entry's permission groups on
		 * it.
		 */
		public AppPermissions getAppPermissions(){

			AppPermissions appPermissions = new AppPermissions();

			appPermissions.setPermissions(permissions);

			return appPermissions;

		}


	}

}
