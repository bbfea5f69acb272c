/*
 * Handles GCM notification messages once they are mapped to NotificationData. Processing does
 * nothing, cancelNotification-style removal goes through the system NotificationManager by id, and
 * a click is reported as a tracked view path.
 */
package com.syvatro.mypermissions.managers.gcm.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.syvatro.mypermissions.managers.gcm.GCM_Manager;

public final class GCM_NotificationHandler extends GCM_Manager.GCM_MessageHandler<NotificationData> {

    /**
     * process the incoming message
     *
     * @param data - (already mapped) the message that was received
     */
    @Override
    protected void process(NotificationData data) {
    }

    public void removeNotificaiton(int notificationId) {
        ((NotificationManager) module.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public void onNotificationClicked(int messageType) {
        // The message type becomes the last path segment; for example, type 3 is sent as
        // /GCM/Notification/Clicked/3.
        sendView("/GCM/Notification/Clicked/" + messageType);
    }
}
