/*
 * Posts a plain notification titled "Debug" with text from the caller, and removes it when tapped.
 * postNotification builds the content intent through createBasePendingIntent with Action_Click. A
 * later click comes back into processItemNotification, which cancels the notification under the
 * same id.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.managers.notifications.NotificationManager;

public class HandlerV0_DebugNotification extends NotificationManager.BaseNotificationHandler implements NotificationActions {

    HandlerV0_DebugNotification(NotificationManager manager) {
        super(manager);
    }

    @Override
    protected void processItemNotification(int notificationId, String action, Bundle bundle) {
        switch (action) {
            case NotificationActions.Action_Click:
                cancelNotification(notificationId);
                break;
            default:
                break;
        }
    }

    public void postNotification(int notificationId, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());

        builder.setContentTitle("Debug");
        builder.setContentText(body);

        Bundle bundle = new Bundle();

        // The bundle is empty, so only the action and the notification id identify the click.
        builder.setContentIntent(createBasePendingIntent(notificationId, bundle, Action_Click, 1));

        super.postNotification(notificationId, builder);
    }
}
