/*
 * Base for v4 handlers that keep a notification record in storage and remember its database id in
 * a preference keyed by the handler type. storeDB_Notification saves the record and then its id,
 * getDB_Notification loads the record or builds a fresh one of this type, and
 * deleteDB_Notification clears both. A value of -1 in the preference means there is no active
 * record.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public abstract class HandlerV4_BaseHandler extends NotificationManager.BaseNotificationHandler {

    protected final V4_Notifications notificationType;

    protected HandlerV4_BaseHandler(NotificationManager manager, V4_Notifications notificationType) {
        super(manager);
        this.notificationType = notificationType;
    }

    protected void storeDB_Notification(DB_Notification notification) {
        // The insert comes first so that a new record has its database id before that id is
        // written to the preference.
        PreferencesManager.IntegerPreference preference = getNotificationDbIdPreference();
        getManager(V4_StorageManager.class).insertOrUpdateNotifications(notification);
        preference.set((int) notification.getDbId());
    }

    protected void deleteDB_Notification() {
        DB_Notification dbNotification = getDB_Notification();
        // The preference is cleared before the -1 check, so even a record that was never stored
        // leaves no stale id behind.
        getNotificationDbIdPreference().delete();
        if (dbNotification.getDbId() == -1) {
            return;
        }
        try {
            sendCrashlyticsLog("deleting notification:%d", notificationType.dbType);
        } catch (Exception e) {
            sendCrashlyticsLog("failed to delete notification");
        }
        getManager(V4_StorageManager.class).deleteNotification(dbNotification);
    }

    protected final boolean hasActiveNotification() {
        int notificationId = getNotificationDbIdPreference().get();
        return notificationId != -1;
    }

    private PreferencesManager.IntegerPreference getNotificationDbIdPreference() {
        // Builds a new preference object on each call; its -1 default is what
        // hasActiveNotification and getDB_Notification read as "none".
        return getManager(V4_PreferencesManager.class).new IntegerPreference(notificationType.storageKey, -1);
    }

    public final void cancelNotification() {
        DB_Notification dbNotification = getDB_Notification();
        if (dbNotification == null) {
            return;
        }
        cancelNotification(dbNotification.getNotificationSystemId());
        deleteDB_Notification();
    }

    protected DB_Notification getDB_Notification() {
        int notificationDbId = getNotificationDbIdPreference().get();

        DB_Notification dbNotification = null;
        if (notificationDbId != -1) {
            dbNotification = getManager(V4_StorageManager.class).getNotificationById(notificationDbId);
        }

        // Covers both a missing id and an id whose record is gone; the fresh record exists only in
        // memory until storeDB_Notification saves it.
        if (dbNotification == null) {
            dbNotification = new DB_Notification();
            dbNotification.setType(notificationType.dbType);
            dbNotification.init();
        }
        try {
            sendCrashlyticsLog("getting notification:%d", notificationType.dbType);
        } catch (Exception e) {
            sendCrashlyticsLog("failed to get notification dbType");
        }

        return dbNotification;
    }
}
