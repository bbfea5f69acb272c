/*
 * Posts one notification for a batch of newly found apps that lack alternatives, with a trust
 * button for a single app and a more-info button always. The apps' db ids go into the bundle. Each
 * user-action override records a view hit carrying the number of ids before handing off to
 * HandlerV4_AppsBase.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;

import java.util.List;

public class HandlerV4_NewAppsWithoutAlternatives extends HandlerV4_AppsBase {

    HandlerV4_NewAppsWithoutAlternatives(NotificationManager manager) {
        super(manager, V4_Notifications.NewAppWithoutAlternatives);
    }

    @Override
    protected void postNotificationImpl(DB_Notification notification, List<DB_App> apps) {

        // Only db ids are carried in the bundle, not the app objects.
        long[] dbIds = new long[apps.size()];

        for (int i = 0; i < apps.size(); i++) {
            dbIds[i] = apps.get(i).getDbId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());

        Bundle savedData = new Bundle();
        savedData.putLongArray("Key_AppsDBIds", dbIds);

        // send the view hit
        sendView(String.format("/v4/PM/Notification/NewApp/%s", dbIds.length + ""));

        // display the notification
        String body;

        // This needs at least one app: an empty list reaches the last branch, where apps.get(0)
        // throws. With five apps, the plural text gets the first name and 4.
        if (apps.size() == 1) {

            body = getString(R.string.V4_Notification_NewApps_Body_Single, apps.get(0).getName());
        } else if (apps.size() == 2) {
            body = getString(R.string.V4_Notification_NewApps_Body_Dual, apps.get(0).getName(), apps.get(1).getName());
        } else {
            body = getString(R.string.V4_Notification_NewApps_Body_Plural, apps.get(0).getName(), apps.size() - 1);
        }

        String ticker = getString(R.string.V4_Notification_Ticker_App);
        // The badge count on the notification equals the batch size.
        builder.setNumber(apps.size());
        // Trust is offered only when exactly one app is listed. More info is always added, and the
        // ticker doubles as the title.
        setupDefaultNotification(notification.getNotificationSystemId(), builder, savedData, ticker, body, apps.size() == 1, true);

        super.postNotification(notification.getNotificationSystemId(), builder);
    }

    @Override
    protected void onMoreInfoClicked(int notificationId, Bundle savedData, long[] ids) {
        // Each override below logs a path ending in the id count, then delegates to the base
        // behaviour.
        sendView(String.format("/v4/PM/Notification/NewApp/MoreInfo/%s", ids.length + ""));
        super.onMoreInfoClicked(notificationId, savedData, ids);
    }

    @Override
    protected void onNotificationClicked(int notificationId, Bundle savedData, long[] ids) {

        sendView(String.format("/v4/PM/Notification/NewApp/Clicked/%s", ids.length + ""));
        super.onNotificationClicked(notificationId, savedData, ids);
    }

    @Override
    protected void onNotificationCancelled(long[] ids) {
        sendView(String.format("/v4/PM/Notification/NewApp/Cancelled/%s", ids.length + ""));
        super.onNotificationCancelled(ids);
    }

    @Override
    protected void onTrustClicked(int notificationId, long[] ids) {

        sendView(String.format("/v4/PM/Notification/NewApp/Trusted/%s", ids.length + ""));
        super.onTrustClicked(notificationId, ids);
    }
}
