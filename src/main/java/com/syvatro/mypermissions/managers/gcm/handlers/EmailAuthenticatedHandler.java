/*
 * Handles a push message without reading it: it marks the user's email as verified in the
 * preferences manager, then opens the tour's thanks screen and after it the splash screen, in that
 * order.
 */
package com.syvatro.mypermissions.managers.gcm.handlers;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;

public final class EmailAuthenticatedHandler extends GCM_Manager.GCM_MessageHandler<GCM_Message> {

	@Override
	protected void process(GCM_Message message) {
		
		MyPreferencesManager preferencesManager = MyPermissionsApplication.application.getManager(MyPreferencesManager.class);
		preferencesManager.setEmailVerified(true);
		
		MyPermissionsApplication.openTourThanksForAuthenticating();
		
		MyPermissionsApplication.openSplashScreen();
	}

}
