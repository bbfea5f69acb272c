/*
 * Posts a single unthrottled notification announcing what is new, with a more-info button. A click
 * or more info opens the dashboard, and a cancel only records a view hit. After posting, the
 * record from getDB_Notification gets the WhatsNew type, is marked shown and is saved on a
 * background thread.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class HandlerV4_WhatsNew extends HandlerV4_SystemNotification implements IntentKeys {

    protected HandlerV4_WhatsNew(NotificationManager manager) {
        super(manager, V4_Notifications.WhatsNew);
    }

    @Override
    protected void processItemNotification(int notificationId, String action, Bundle savedData) {

        switch(action) {

            case Action_MoreInfo:
                // fall into click, there is no difference
            case Action_Click:
                sendView("/v4/PM/Notification/WhatsNew/Clicked");

                V4_NotificationManager notificationManager = getManager(V4_NotificationManager.class);
                // Unlike the other handlers, this one does not read the bundle, so the dashboard
                // opens the same way for any posting.
                notificationManager.openDashboard();

                break;

            case NotificationActions.Action_NotificationCancelled:

                sendView("/v4/PM/Notification/WhatsNew/Cancelled");
                break;
        }
    }

    public void postNotification() {

        // This is declared final so the background Runnable can capture it.
        final DB_Notification finalNotification = getDB_Notification();

        final short notificationId = finalNotification.getNotificationSystemId();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        // The bundle stays empty because no action here needs stored data.
        Bundle savedData = new Bundle();

        final String ticker = getString(R.string.V4_Notification_WhatsNew);

        setupDefaultViewNotification(builder, ticker,
                ticker,
                getString(R.string.V4_Notification_WhatsNewDesc)


        );

        addDeleteNotificationListener(notificationId, builder, savedData);
        addClickNotificationListener(notificationId, builder, savedData);
        // More info leads to the same dashboard as a plain click.
        addMoreInfoActionButton(notificationId, builder, savedData);

        logInfo("Showing whats new notification");
        super.postNotification(notificationId, builder);

        // The type and count are set only after the post call returns.
        finalNotification.setType(V4_Notifications.WhatsNew.dbType);
        finalNotification.notificationShown();

        sendView("/v4/PM/Notification/WhatsNew");

        postOnBackground(new Runnable() {
            @Override
            public void run() {
                getManager(V4_StorageManager.class).insertOrUpdateNotifications(finalNotification);
            }
        });
    }
}
