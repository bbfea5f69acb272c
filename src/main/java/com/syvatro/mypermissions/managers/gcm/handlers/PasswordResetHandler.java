/*
 * Handles a push message, ignoring its contents, by opening the tour's sign-in screen and then the
 * splash screen, in that order.
 */
package com.syvatro.mypermissions.managers.gcm.handlers;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;

public final class PasswordResetHandler extends GCM_Manager.GCM_MessageHandler<GCM_Message> {

	@Override
	protected void process(GCM_Message message) {
		MyPermissionsApplication.openTourSignInActivity();
		MyPermissionsApplication.openSplashScreen();
	}

}
