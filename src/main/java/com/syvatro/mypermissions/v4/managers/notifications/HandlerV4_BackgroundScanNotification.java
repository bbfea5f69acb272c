/*
 * Builds and posts the ongoing notification attached to the background scan service.
 * postNotification passes the builder, the service and the channel name to the parent's posting
 * method under a fixed id. The overrides set minimum priority, secret lock-screen visibility and a
 * no-clear flag. On Android 8.0 and later, getBuilder first creates a quiet channel and returns a
 * builder bound to it.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.notifications.NotificationManager;

/**
 * A notification that can't be cleared, posted for the background scan service.
 */
public class HandlerV4_BackgroundScanNotification extends HandlerV4_SystemNotification implements IntentKeys {

    private static final String NOTIFICATION_CHANNEL = "MyPermissionsBackgroundScan";
    /**
     * Every post uses this same id, so each call updates the one notification instead of adding
     * another.
     */
    private static final short NOTIFICATION_ID = 0x1001;

    protected HandlerV4_BackgroundScanNotification(NotificationManager manager) {
        super(manager, V4_Notifications.BackgroundScan);
    }

    public void postNotification(Service service) {
        super.postNotification(NOTIFICATION_ID, buildNotification(), service, NOTIFICATION_CHANNEL);
    }

    public NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder builder = getBuilder();

        String ticker = getString(R.string.V4_Notification_BackgroundScan_Ticker);
        setupDefaultViewNotification(builder, ticker, null, ticker);
        builder.setSmallIcon(R.mipmap.v4_notification_live_white);
        builder.setContentText(ticker);
        // Hides the timestamp, and with auto-cancel off a tap does not remove the notification.
        builder.setShowWhen(false);
        builder.setAutoCancel(false);

        return builder;
    }

    @Override
    protected void setDefaultPriority(NotificationCompat.Builder builder) {
        // Priority exists from API 16 and lock-screen visibility from API 21, so each is set only
        // where the platform has it.
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }
    }

    @Override
    protected void setDefaultFlags(Notification notification) {
        // ORs onto the existing flags instead of replacing them, so the notification survives a
        // clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR | 0x40000000;
    }

    //-------------------------------------------------------
    //                  Notification channel support
    //-------------------------------------------------------

    protected NotificationCompat.Builder getBuilder() {
        // Channels are required from API 26, and creating a channel with an id that already exists
        // does not make a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.V4_BackgroundScan_Notification_Channel_Name);
            String channelDescription = getString(R.string.V4_BackgroundScan_Notification_Channel_Description);
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL, channelName, android.app.NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            getSystemNotificationManager().createNotificationChannel(notificationChannel);
            return new NotificationCompat.Builder(getApplication(), notificationChannel.getId());
        } else {
            return new NotificationCompat.Builder(getApplication());
        }
    }
}
