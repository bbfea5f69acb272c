/*
 * Forwards a push message to the notification manager's GCM_MessagesNotification processor, which
 * posts it as a notification; this handler passes the whole message along rather than ignoring it.
 */
package com.syvatro.mypermissions.managers.gcm.handlers;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;
import com.syvatro.mypermissions.managers.notifications.GCM_MessagesNotification;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;

public final class UI_MessagesHandler extends GCM_Manager.GCM_MessageHandler<GCM_Message> {

	@Override
	protected void process(GCM_Message message) {
		// The processor is looked up by class on every call rather than kept in a field.
		GCM_MessagesNotification notificationProcessor = MyPermissionsApplication.application.getManager(MyNotificationManager.class).getNotificationProcessor(GCM_MessagesNotification.class);
		notificationProcessor.postNotification(message);
	}

}
