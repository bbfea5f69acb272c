/*
 * Receives broadcasts fired by notification pending intents and routes each one to its processor.
 * The processor class arrives as a serializable extra and is resolved through
 * MyNotificationManager, which then handles the intent.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;

public final class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context must implement BL_ManagerDelegator, or this cast throws.
		MyNotificationManager notificationsManager = ((BL_ManagerDelegator)context.getApplicationContext()).getManager(MyNotificationManager.class);
		@SuppressWarnings("unchecked")
		Class<? extends MyNotificationManager.NotificationTypeProcessor<?>> processorType = (Class<? extends MyNotificationManager.NotificationTypeProcessor<?>>) intent.getSerializableExtra("ExtraKey_ProcessorType");
		MyNotificationManager.NotificationTypeProcessor<?> notificationProcessor = notificationsManager.getNotificationProcessor(processorType);
		notificationsManager.logInfo("Received notification event of type: " + processorType);
		// Any failure inside the processor is logged and not rethrown, so a faulty event does not
		// crash the receiver.
		try {
			notificationProcessor.processNotification(intent);
		} catch (Exception e) {
			notificationsManager.logError("Error processing notification event", e);
		}
	}

}
