/*
 * Posts a reminder that the app must be upgraded, throttled by a policy interval and a shown
 * count, and opens the app's own Play Store page when clicked. All state lives in one
 * DB_Notification obtained from getDB_Notification. postNotification marks it shown and stores it
 * on a background thread, processItemNotification reads its count for analytics, and onAppUpgraded
 * deletes that stored record.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;

public class HandlerV4_UpgradeMandatory extends HandlerV4_SystemNotification implements IntentKeys {

    protected HandlerV4_UpgradeMandatory(NotificationManager manager) {
        super(manager, V4_Notifications.UpgradeMandatory);
    }

    @Override
    protected void processItemNotification(int notificationId, String actionId, Bundle savedData) {
        final DB_Notification notification = getDB_Notification();
        // The count is read for the view path only; cancelling or clicking does not change it.
        final int shownCount = notification.getShownCount();

        switch(actionId) {
            case Action_NotificationCancelled:

                sendView(String.format("/v4/PM/Notification/UpgradeMandatory/Cancelled/%s", shownCount + ""));
                break;

            case Action_Click:

                sendView(String.format("/v4/PM/Notification/UpgradeMandatory/Clicked/%s", shownCount + ""));

                // The app's own package name points the store at this app's listing.
                getManager(UtilsManager.class).openApplicationInPlayStore(getApplication(), getApplication().getPackageName());
                break;
        }

    }

    public void postNotification() {

        final DB_Notification notification = getDB_Notification();

        // Both guards run before anything is built, so a blocked call changes no state.
        if (notification.wasShownInTheLast(getManager(V4_PreferencesManager.class).notificationsPolicy.get().getUpgradeMandatoryInterval())) {
            logDebug("Notification will not be shown - TOO SOON");
            return;
        }

        // A stored count of 3 still passes; only a count of 4 or more stops the post.
        if (notification.getShownCount() > 3) {
            logDebug("Notification will not be shown - TOO MANY TIMES");
            return;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        Bundle savedData = new Bundle();

        // logic to insert this into the builder / savedData
        setupDefaultViewNotification(builder, getString(R.string.V4_Notification_UpgradeMandatory_Ticker), getString(R.string.V4_Notification_UpgradeMandatory_Title), getString(R.string.V4_Notification_UpgradeMandatory_Body));

        final short notificationId = notification.getNotificationSystemId();

        addDeleteNotificationListener(notificationId, builder, savedData);
        addClickNotificationListener(notificationId, builder, savedData);

        // The notification is marked shown before the ongoing check, which reads the updated
        // count.
        notification.notificationShown();
        sendView(String.format("/v4/PM/Notification/UpgradeMandatory/%s", notification.getShownCount() + ""));

        // The third showing stays on the screen: the ongoing flag is set before the builder is
        // posted.
        if(notification.getShownCount() == 3) {
            builder.setOngoing(true);
        }

        super.postNotification(notificationId, builder);

        postOnBackground(new Runnable() {
            @Override
            public void run() {
                // The record is saved after posting, off the calling thread.
                storeDB_Notification(notification);
            }
        });
    }


    /**
     * This has the same effect as onAppUpgraded: both drop the stored record that the guards read.
     */
    public void DEBUG_clearNotificationId() {
        deleteDB_Notification();
    }

    public void onAppUpgraded() {
        deleteDB_Notification();
    }
}
