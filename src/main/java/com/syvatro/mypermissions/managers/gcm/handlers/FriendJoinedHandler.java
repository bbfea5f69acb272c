package com.syvatro.mypermissions.managers.gcm.handlers;

import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;

public final class FriendJoinedHandler extends GCM_Manager.GCM_MessageHandler {

	@Override
	protected void handleMessage(GCM_Message message) {
		// This handler ignores the message content. Each push of this type makes one
		// newFriendRegistered call.
		MyPreferencesManager preferencesManager = getManager(MyPreferencesManager.class);
		preferencesManager.newFriendRegistered();
	}

}
