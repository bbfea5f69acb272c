/*
 * Shows the ongoing Live Protection notification and opens the dashboard when it is tapped.
 * postNotification and buildNotificationIntent both take the system id from the stored record,
 * mark the record shown and save it on a background thread. The first posts through the system;
 * the second only fills an Intent with the pieces needed to post it elsewhere. The overrides set
 * low priority, secret lock-screen visibility and no-clear flags.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;

/**
 *  Notification that can't be cleared, shown for Live Protection.
 *  Tapping it opens the dashboard.
 */
public class HandlerV4_LiveProtection extends HandlerV4_SystemNotification implements IntentKeys {

    // one day
    PreferencesManager.BooleanPreference sentLiveProtection = getManager(V4_PreferencesManager.class).new BooleanPreference("Key_sentLiveProtection", false, 86400000L, V4_PreferencesManager.PreferencesType.Default);

    protected HandlerV4_LiveProtection(NotificationManager manager) {
        super(manager, V4_Notifications.LiveProtection);
    }

    @Override
    protected void processItemNotification(int notificationId, String action, Bundle bundle) {

        // A dismissal needs no handling; only a tap has an effect.
        switch (action) {
            case Action_Click:
                getManager(V4_NotificationManager.class).openDashboard();
                sendView("/v4/PM/Notification/LiveProtection/Clicked");
                break;
            case Action_NotificationCancelled:
                break;
        }
    }

    public void postNotification() {

        // The user setting is checked first, so when it is off nothing is posted, saved or logged.
        boolean notificationState = getManager(V4_PreferencesManager.class).liveProtectionNotificationState.get();

        // Skip when the live protection notification is turned off.

        if ( !notificationState ) {
            return;
        }


        DB_Notification dbNotification = getDB_Notification();
        // Once the record has been saved, every post reuses its system id and so replaces the same
        // notification.
        final short notificationSystemId = dbNotification.getNotificationSystemId();
        NotificationCompat.Builder builder = buildNotification(notificationSystemId);
        super.postNotification(notificationSystemId, builder);

        // The flag is set before logging, so this view is sent only while the preference reads
        // false.
        if (!sentLiveProtection.get()) {
            sentLiveProtection.set(true);
            sendView("/v4/PM/Notification/LiveProtection");
        }

        // Saving in the background also writes the record's id to the preference, which later
        // calls to getDB_Notification read back.
        dbNotification.notificationShown();

        postOnBackground(new Runnable() {
            @Override
            public void run() {
                storeDB_Notification(dbNotification);
            }
        });
    }

    /**
     * Puts the extras needed to show the live protection notification
     * (id, ticker, title, small icon and click pending intent) into the given intent.
     */
    public void buildNotificationIntent( final Intent intent) {

        DB_Notification dbNotification = getDB_Notification();
        final short notificationSystemId = dbNotification.getNotificationSystemId();

        final Bundle bundle = new Bundle();

        String ticker = getString(R.string.V4_Notification_LiveProtection_Ticker);
        String title = getString(R.string.V4_Text__AppName);
        int smallIcon = R.mipmap.v4_notification_live_white;
        // The bundle is empty; the click is identified by Action_Click and the notification id.
        PendingIntent pendingIntent = createBasePendingIntent(notificationSystemId, bundle, Action_Click, BaseManager.getNextRandomPositiveShort());

        dbNotification.notificationShown();

        // Whoever reads these extras must use exactly these key strings.
        intent.putExtra("notificatinoId",notificationSystemId);
        intent.putExtra("ticker",ticker);
        intent.putExtra("title",title);
        intent.putExtra("smallIcon",smallIcon);
        intent.putExtra("pendingIntent",pendingIntent);
        // Nothing is posted here; only the record's shown state is saved.
        postOnBackground(new Runnable() {
                                          @Override
                                          public void run() {
            storeDB_Notification(dbNotification);

                                          }
                                      });

    }

    /**
     * The system id is passed in so the click listener targets the id the notification is posted
     * under.
     */
    public NotificationCompat.Builder buildNotification(short notificationSystemId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        Bundle bundle = new Bundle();

        String ticker = getString(R.string.V4_Notification_LiveProtection_Ticker);

        setupDefaultViewNotification(builder, ticker, getString(R.string.V4_Text__AppName), ticker);
        builder.setSmallIcon(R.mipmap.v4_notification_live_white);
        builder.setContentText(ticker);
        addClickNotificationListener(notificationSystemId, builder, bundle);

        builder.setShowWhen(false);
        // With auto-cancel off, a tap opens the dashboard without removing the notification.
        builder.setAutoCancel(false);

        return builder;
    }

    @Override
    protected void setDefaultPriority(NotificationCompat.Builder builder) {
        // The same version gates as in the background scan handler, but with LOW priority instead
        // of MIN.
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        }
    }

    @Override
    protected void setDefaultFlags(Notification notification) {
        // Adds the light and no-clear bits on top of whatever flags the builder already set.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_NO_CLEAR | 0x40000000;
    }

}
