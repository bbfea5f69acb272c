/*
 * Handles the new-app-with-alternatives type by opening a full-screen activity for each app
 * instead of posting a system notification. Whether it runs at all is governed by the
 * recommendation policy preference, not the general notifications policy. After the activities are
 * launched, each app's link to the notification is cleared and the apps are saved on a background
 * thread.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.content.Intent;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.activities.MP4NotificationActivity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.util.List;

public class HandlerV4_AppWithAlternatives extends HandlerV4_AppsBase implements IntentKeys {

    public HandlerV4_AppWithAlternatives(NotificationManager manager) {
        super(manager, V4_Notifications.NewAppWithAlternatives);
    }

    @Override
    protected PreferencesManager.PreferenceEnum<NotificationPolicy> getNotificationsPolicy() {
        return getManager(V4_PreferencesManager.class).recommendationPolicy;
    }

    @Override
    protected void postNotificationImpl(DB_Notification notification, final List<DB_App> appsToNotify) {
        for (DB_App app : appsToNotify) {
            // -1 detaches the app from this notification, so later lookups by notification system
            // id stop returning it; the change is saved in the background below.
            app.setNotificationSystemId(-1);

            Intent intent = new Intent(getApplication(), MP4NotificationActivity.class);
            // Required because the activity is started from the application context rather than
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(Key_AppDBId, app.getDbId());
            intent.putExtra(Key_NotificationType, V4_Notifications.NewAppWithAlternatives.ordinal());

            getApplication().startActivity(intent);

        }

        postOnBackground(new Runnable() {
            @Override
            public void run() {
                getManager(V4_StorageManager.class).insertOrUpdateApps(Tools.toArray(appsToNotify, DB_App.class));
            }
        });

    }
}
