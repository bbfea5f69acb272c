/*
 * Converts DB_Notification objects to and from notification-table rows. It writes the id, shown
 * count, last-shown time and type, and reads them back together with the row's _id.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvatro.core.managers.storage.DBTypeHandler;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.NotificationTable;

public class DB_NotificationConverter extends DB_ObjectConverter implements DBTypeHandler<DB_Notification>, NotificationTable {

    @Override
    public ContentValues getValues(DB_Notification object) {
        ContentValues values = new ContentValues();


        values.put("notification_id",object.getNotificationSystemId());
        values.put("count",object.getShownCount());
        values.put("last_shown",object.getLastShown());
        values.put("type",object.getType());

        return values;
    }

    @Override
    public DB_Notification map(Cursor cursor) {

        DB_Notification notification = new DB_Notification();


        notification.setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        // Narrowed to short to fit the field. Values that were written from a short, including the
        // -1 sentinel, come back unchanged.
        notification.setNotificationSystemId((short)cursor.getLong(cursor.getColumnIndex("notification_id")));
        // setShownCount narrows this long back to int.
        notification.setShownCount(cursor.getLong(cursor.getColumnIndex("count")));
        notification.setLastShown(cursor.getLong(cursor.getColumnIndex("last_shown")));
        notification.setType(cursor.getInt(cursor.getColumnIndex("type")));

        return notification;

    }
}
