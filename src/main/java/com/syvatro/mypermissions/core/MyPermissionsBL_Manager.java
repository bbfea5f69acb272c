/*
 * Wipes locally held data. It clears the cache of each of five managers in turn, each inside its
 * own try, so a failing manager is logged and the rest still run. It then clears the application's
 * cache and removes all web cookies.
 */
package com.syvatro.mypermissions.core;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.syvatro.core.BL_Manager;
import com.syvatro.core.BaseApplication;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

public final class MyPermissionsBL_Manager extends BL_Manager {

	/**
	 * Package-private, so only code in this package can create it.
	 */
	MyPermissionsBL_Manager(BaseApplication application) {
		super(application);
	}

	public void clearAllData() {
		try {
			getManager(MyPreferencesManager.class).clearCache();
		} catch (Exception e) {
			logError("Error Cleanning cache: SharedPreferencesManager", e);
		}

		try {
			getManager(DB_Manager.class).clearCache();
		} catch (Exception e) {
			logError("Error Cleanning cache: DB_Manager", e);
		}

		try {
			getManager(SocialNetworksManager.class).clearCache();
		} catch (Exception e) {
			logError("Error Cleanning cache: SocialNetworksManager", e);
		}
		try {
			getManager(CacheManager.class).clearCache();
		} catch (Exception e) {
			logError("Error Cleanning cache: CacheManager", e);
		}

		try {
			getManager(SocialAppsCache.class).clearCache();
		} catch (Exception e) {
			logError("Error Cleanning cache: CacheManager", e);
		}

		// Not wrapped like the steps above, so an exception here skips the cookie removal below.
		application.clearCache();

        // Creates the sync manager that older platform versions require before CookieManager is
        // used.
        CookieSyncManager.createInstance(application);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

	}

}
