/*
 * Shared logic for notifications that group several apps under one stored notification record. An
 * app is linked to the record by storing the record's system id on it. postNotification links new
 * apps and merges them with those already linked, and postNotificationIfNeeded re-posts apps still
 * pending. Both go through _postNotificationImpl, which enforces the policy interval, calls the
 * subclass's postNotificationImpl and then saves the record. When the user acts,
 * processItemNotification dispatches to the overridable hooks and then unlinks the apps and
 * deletes the record.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.os.Bundle;

import com.syvatro.core.exceptions.BadImplementationException;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class HandlerV4_AppsBase extends HandlerV4_SystemNotification {


    HandlerV4_AppsBase(NotificationManager manager, V4_Notifications notificationType) {
        super(manager, notificationType);
    }


    @Override
    protected final void processItemNotification(int notificationId, String action, Bundle bundle) {
        // The subclass put these ids in the bundle when posting, and every action, a dismissal
        // included, ends with them being unlinked below.
        long[] appDbIds = bundle.getLongArray(Key_AppsDBIds);

        switch (action) {
            case Action_Trust:
                onTrustClicked(notificationId, appDbIds);
                break;

            case Action_Click:
                onNotificationClicked(notificationId, bundle, appDbIds);
                break;

            case Action_MoreInfo:
                onMoreInfoClicked(notificationId, bundle, appDbIds);
                break;

            case Action_NotificationCancelled:
                onNotificationCancelled(appDbIds);
                break;

        }

        // Runs after every action, including ones that match no case above, so the apps and the
        // stored record are always released.
        unlinkApps(appDbIds);
    }

    protected void unlinkApps(long[] appDbIds) {
        final V4_StorageManager manager = getManager(V4_StorageManager.class);
        final DB_App[] appsToUnlink = manager.getAppsBy(appDbIds);
        for (DB_App app : appsToUnlink) {
            // -1 means the app belongs to no notification, so getAppsByNotificationSystemId no
            // longer returns it.
            app.setNotificationSystemId(-1);
        }
        // The apps are edited in memory and written on a background thread, while the record is
        // deleted right away without waiting for that write.
        manager.postOnBackground(new Runnable() {
            @Override
            public void run() {
                manager.insertOrUpdateApps(appsToUnlink);
            }
        });
        deleteDB_Notification();
    }

    //-----------------------------------------------------------------------------------------
    //                  Actions
    //-----------------------------------------------------------------------------------------
    protected void onMoreInfoClicked(int notificationId, Bundle bundle, long[] appDbIds) {
        openAppsListScreenAndCleanup(bundle, notificationId);
    }

    protected void onNotificationClicked(int notificationId, Bundle bundle, long[] appDbIds) {
        openAppsListScreenAndCleanup(bundle, notificationId);
    }

    protected void onTrustClicked(int notificationId, long[] appDbIds) {
        V4_StorageManager manager = getManager(V4_StorageManager.class);
        manager.trustApps(manager.getAppsBy(appDbIds));
        cancelNotification(notificationId);
    }

    private void openAppsListScreenAndCleanup(Bundle bundle, int notificationId) {
        // Passes the original bundle and this handler's type ordinal, then removes the
        // notification and collapses the panel.
        getManager(V4_NotificationManager.class).openAppsListScreen(bundle, notificationType.ordinal());
        cancelNotification(notificationId);
        closeNotificationPanel();
    }

    protected void onNotificationCancelled(long[] appDbIds) {
        // Does nothing by default. Called when the notification is dismissed;
        // the apps are unlinked afterwards either way.
    }


    protected PreferencesManager.PreferenceEnum<NotificationPolicy> getNotificationsPolicy() {
        return getManager(V4_PreferencesManager.class).notificationsPolicy;
    }


    //-----------------------------------------------------------------------------------------
    //                  Post notification
    //-----------------------------------------------------------------------------------------
    public final void postNotificationIfNeeded() {
        // Under the AsItHappens policy this deferred re-post is skipped.
        if (getNotificationsPolicy().get() == NotificationPolicy.AsItHappens) {
            logDebug("No notifications to show: policy == NotificationPolicy.AsItHappens");
            return;
        }
        if (!hasActiveNotification()) {
            logDebug("No notifications to show: !hasActiveNotification()");
            return;
        }
        DB_Notification dbNotification = getDB_Notification();
        logDebug("NotificationDbId: " + dbNotification.getDbId());
        // three minutes
        if (!dbNotification.isIntervalPassed(180000L)) {
            logDebug("No notifications to show: !dbNotification.isIntervalPassed(3 * Tools.Minute)");
            return;
        }
        short notificationSystemId = dbNotification.getNotificationSystemId();

        // The apps still linked to the record's system id are those no user action has released
        // yet.
        DB_App[] unhandledAppsToNotify = getManager(V4_StorageManager.class).getAppsByNotificationSystemId(notificationSystemId);
        if (unhandledAppsToNotify.length == 0) {
            logDebug("No notifications to show: unhandledAppsToNotify.length == 0");
            return;
        }

        logDebug("WE HAVE notifications to show!!!");
        _postNotificationImpl(dbNotification, Arrays.asList(unhandledAppsToNotify));
    }

    /**
     * Called when new apps arrive. With two new apps and three already linked, the list passed on
     * holds the two new ones first and then the three older ones, all carrying the record's system
     * id.
     */
    public final void postNotification(DB_App... apps) {
        logDebug("PostNotification with apps: " + apps.length);
        // In debug builds an empty call throws; in other builds it just returns.
        if (apps.length == 0) {
            if (isDebug()) {
                throw new BadImplementationException("No apps send to post notification: " + this.getClass().getSimpleName());
            }
            return;
        }

        DB_Notification dbNotification = getDB_Notification();
        short notificationSystemId = dbNotification.getNotificationSystemId();

        ArrayList<DB_App> dbApps = new ArrayList<>();
        for (DB_App app : apps) {
            app.setNotificationSystemId(notificationSystemId);
            dbApps.add(app);
        }
        // The new apps are saved before the query below, so the query returns them as well; the
        // contains check keeps them from being added twice.
        getManager(V4_StorageManager.class).insertOrUpdateApps(apps);
        DB_App[] appsByNotificationSystemId = getManager(V4_StorageManager.class).getAppsByNotificationSystemId(notificationSystemId);
        for (DB_App app : appsByNotificationSystemId) {
            if (!dbApps.contains(app)) {
                dbApps.add(app);
            }
        }

        _postNotificationImpl(dbNotification, dbApps);
    }

    private void _postNotificationImpl(DB_Notification dbNotification, List<DB_App> dbApps) {
        NotificationPolicy policy = getNotificationsPolicy().get();
        // When the policy interval has not passed, nothing is posted, but the apps stay linked and
        // can be posted by a later call.
        if (!dbNotification.isIntervalPassed(policy.getNotificationInterval())) {
            logDebug("_postNotificationImpl: !dbNotification.isIntervalPassed(policy.appsNotificationInterval)");
            return;
        }
        // The record is marked shown before the subclass posts and is saved only afterwards.
        dbNotification.notificationShown();

        postNotificationImpl(dbNotification, dbApps);

        storeDB_Notification(dbNotification);
    }

    /**
     * Empty by default; subclasses override it to build and post the actual notification from the
     * merged list.
     */
    protected void postNotificationImpl(DB_Notification notification, List<DB_App> appsToNotify) {
    }
}
