/*
 * Ties the core notification receiver to V4_NotificationManager by passing that class to its base
 * constructor.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import com.syvatro.core.managers.notifications.NotificationReceiver;

public class V4_NotificationReceiver extends NotificationReceiver<V4_NotificationManager> {
    public V4_NotificationReceiver() {
        super(V4_NotificationManager.class);
    }
}
