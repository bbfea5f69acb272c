/*
 * Posts and withdraws the "upgrade from Mp3" system notification. postNotification stops if the
 * last showing is too recent or the count is too high, then builds the notification and schedules
 * its posting 5 seconds later on a background thread. cancelUpgradeNotification lowers the stored
 * shown count, removes that pending runnable, cancels the notification and stores the record.
 * processItemNotification reports clicks and dismissals and opens the upgrade screen on click.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_SystemNotification;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_Notifications;

public class HandlerV4_UpgradeFromMp3 extends HandlerV4_SystemNotification implements IntentKeys {

    //region Final

    private static final String NotificationIdKey = "UpgradeFromMp3_NotificationId";

    //endregion

    //region Listeners

    public HandlerV4_UpgradeFromMp3(V4_NotificationManager manager) {
        super(manager, V4_Notifications.UpgradeFromMp3);
    }

    //endregion

    //region Upgrading

    private Runnable postNotification;

    @Override
    protected void processItemNotification(int localId, String action, Bundle extras) {
        DB_Notification notification = getDB_Notification();

        // Only click and cancel actions are handled; any other action string does nothing.
        switch (action) {
            case "Action_Click":
                sendView(String.format("/v4/PM/Notification/UpgradeFromMp3/Clicked/%s", "" + notification.getShownCount()));
                getManager(V4_NotificationManager.class).openUpgradeFromMp3();
                break;
            case "Action_NotificationCancelled":
                sendView(String.format("/v4/PM/Notification/UpgradeFromMp3/Cancelled/%s", "" + notification.getShownCount()));
                break;
        }
    }

    public void postNotification() {
        final DB_Notification notification = getDB_Notification();

        // Minimum gap between showings: 3 × 86400000 ms, which is three days, or 3 × 60000 ms,
        // three minutes, in debug builds.
        long interval = 3 * (isDebug() ? 60000L : 86400000L);
        if (notification.wasShownInTheLast(interval)) {
            logDebug("Notification will not be shown - TOO SOON");
            return;
        }

        final int maxNotificationCount = isDebug() ? 5 : 2;

        // Only counts above the maximum stop posting, so in release a stored count of 2 still
        // passes.
        if (notification.getShownCount() > maxNotificationCount) {
            logDebug("Notification will not be shown - TOO MANY TIMES");
            return;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());

        Bundle extras = new Bundle();

        setupDefaultViewNotification(builder,
                getString(R.string.V4_Notification_UpgradeFromMp3_Ticker),
                getString(R.string.V4_Notification_UpgradeFromMp3_Title),
                getString(R.string.V4_Notification_UpgradeFromMp3_Body));

        // The same system id is used for the listeners, the posting and the later cancel, so all
        // of them refer to one notification.
        final short localId = notification.getNotificationSystemId();

        addDeleteNotificationListener(localId, builder, extras);
        addClickNotificationListener(localId, builder, extras);

        postNotification = new Runnable() {
            @Override
            public void run() {
                notification.notificationShown();
                sendView(String.format("/v4/PM/Notification/UpgradeFromMp3/%s", "" + notification.getShownCount()));

                // When the count read after notificationShown() equals the maximum, the
                // notification becomes ongoing.
                if (notification.getShownCount() == maxNotificationCount) {
                    builder.setOngoing(true);
                }

                postNotification(localId, builder);
                storeDB_Notification(notification);
            }
        };

        builder.setAutoCancel(false);

        // The runnable is kept in a field so cancelUpgradeNotification can remove it before it
        // runs.
        postOnBackground(postNotification, 5000);
    }

    public final void cancelUpgradeNotification() {
        final DB_Notification notification = getDB_Notification();
        if (notification == null) return;

        // The count is lowered by one and clamped at zero: 0 gives -1, which is stored as 0.
        int newShownCount = (int) notification.getShownCount() - 1;

        notification.setShownCount(newShownCount < 0 ? 0 : newShownCount);

        if (postNotification != null) {
            logInfo("Cancel notification - Runnable");
            removeFromOnBackground(postNotification);
        }

        logInfo("Cancel notification - Notification Id");
        cancelNotification(notification.getNotificationSystemId());

        // The updated record is stored on a background thread.
        postOnBackground(new Runnable() {
            @Override
            public void run() {
                storeDB_Notification(notification);
            }
        });

    }

    /**
     * Deletes the stored notification record, which holds the shown count and the system id.
     */
    public void DEBUG_clearNotificationId() {
        deleteDB_Notification();
    }

    //endregion
}
