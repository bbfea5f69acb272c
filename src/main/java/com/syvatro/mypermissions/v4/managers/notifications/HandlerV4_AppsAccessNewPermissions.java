/*
 * Posts one grouped system notification for apps that gained new permissions, and logs an
 * analytics view for each user response. postNotificationImpl packs the apps' database ids into
 * the bundle so the base class can read them back when an action arrives. It then picks a
 * singular, dual or plural body text and hands layout to setupDefaultNotification. Each action
 * override logs a path ending in the number of apps, then defers to the base behaviour.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;

import java.util.List;

public class HandlerV4_AppsAccessNewPermissions extends HandlerV4_AppsBase {


    HandlerV4_AppsAccessNewPermissions(NotificationManager manager) {
        super(manager, V4_Notifications.AppAccessNewPermissions);
    }


    @Override
    protected void postNotificationImpl(DB_Notification notification, List<DB_App> apps) {

        // These ids travel in the pending intent's bundle, and the base class reads them back
        // under Key_AppsDBIds when the user acts.
        long[] appsDbIds = new long[apps.size()];
        for (int i = 0; i < apps.size(); i++){
            appsDbIds[i] = apps.get(i).getDbId();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        Bundle bundle = new Bundle();
        bundle.putLongArray(Key_AppsDBIds, appsDbIds);

        // The list must not be empty; both entry points in the base class return early when they
        // have no apps.
        DB_App firstApp = apps.get(0);
        String body;
        if (apps.size() == 1) {
            body = getString(R.string.V4_Notification_NewPermission_Body_Single, firstApp.getName());
        } else if (apps.size() == 2) {
            body = getString(R.string.V4_Notification_NewPermission_Body_Dual, firstApp.getName(), apps.get(1).getName());
        } else {
            // With five apps, the plural text names the first app and receives 4 as the count of
            // the others.
            body = getString(R.string.V4_Notification_NewPermission_Body_Plural, firstApp.getName(), apps.size() - 1);
        }
        String ticker = getString(R.string.V4_Notification_Ticker_App);

        builder.setNumber(apps.size());

        setupDefaultNotification(notification.getNotificationSystemId(), builder, bundle, ticker, body, apps.size() == 1, true);

        // The path ends in the app count, for example "/v4/PM/Notification/NewPermissions/3" for
        // three apps.
        sendView(String.format("/v4/PM/Notification/NewPermissions/%s", "" + appsDbIds.length));
        super.postNotification(notification.getNotificationSystemId(), builder);
    }

    @Override
    protected void onTrustClicked(int notificationId, long[] appDbIds) {
        sendView(String.format("/v4/PM/Notification/NewPermissions/Trusted/%s", "" + appDbIds.length));
        super.onTrustClicked(notificationId, appDbIds);
    }

    @Override
    protected void onNotificationClicked(int notificationId, Bundle bundle, long[] appDbIds) {
        sendView(String.format("/v4/PM/Notification/NewPermissions/Clicked/%s", "" + appDbIds.length));
        super.onNotificationClicked(notificationId, bundle, appDbIds);
    }

    @Override
    protected void onMoreInfoClicked(int notificationId, Bundle bundle, long[] appDbIds) {
        sendView(String.format("/v4/PM/Notification/NewPermissions/MoreInfo/%s", "" + appDbIds.length));
        super.onMoreInfoClicked(notificationId, bundle, appDbIds);
    }

    @Override
    protected void onNotificationCancelled(long[] appDbIds) {
        sendView(String.format("/v4/PM/Notification/NewPermissions/Cancelled/%s", "" + appDbIds.length));
        super.onNotificationCancelled(appDbIds);
    }
}
