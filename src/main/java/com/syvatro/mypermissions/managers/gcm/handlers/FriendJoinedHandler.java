/*
 * Handles a push message by telling the preferences manager that a new friend has registered; the
 * message contents are never read, so every message routed here has the same effect.
 */
package com.syvatro.mypermissions.managers.gcm.handlers;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;

public final class FriendJoinedHandler extends GCM_Manager.GCM_MessageHandler<GCM_Message> {

	@Override
	protected void process(GCM_Message message) {
		MyPreferencesManager preferencesManager = MyPermissionsApplication.application.getManager(MyPreferencesManager.class);
		preferencesManager.newFriendRegistered();
	}

}
