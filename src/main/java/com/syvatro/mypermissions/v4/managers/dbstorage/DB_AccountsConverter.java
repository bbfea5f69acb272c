/*
 * Converts DB_Account to and from rows of the accounts table, using the same column names in both
 * directions. getValues flattens the account into ContentValues, with booleans as 1 or 0, and map
 * rebuilds an account from the cursor's current row. Only database ids are restored for the icon
 * and notification links; their objects are not loaded here.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvatro.core.managers.storage.DBTypeHandler;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AccountsTable;

public class DB_AccountsConverter extends DB_ObjectConverter implements DBTypeHandler<DB_Account>, AccountsTable
{

    public DB_AccountsConverter()
    {
    }


    @Override
    public ContentValues getValues(DB_Account object)
    {
        final ContentValues cv = new ContentValues();
        cv.put("nice_name", object.getNiceName());
        cv.put("service_key", object.getServiceKey());
        cv.put("user_id", object.getUserId());
        cv.put("user_icon_db_id", object.getIconDbId());
        cv.put("is_logged_in", object.isLoggedIn() ? 1 : 0);
        cv.put("has_scanned", object.hasScanned() ? 1 : 0);
        cv.put("updated_at", object.getUpdatedAt());
        cv.put("last_permissions_scanned", object.getLastPermissionsScanned());
        // When no notification is linked (-1) the column is left out, so an insert uses the column
        // default and an update keeps the stored value.
        if (object.getNotificationId() != -1)
            cv.put("notification_db_id", object.getNotificationId());

        return cv;
    }

    @Override
    public DB_Account map(Cursor cursor)
    {
        final DB_Account account = new DB_Account();
        account.setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        account.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        account.setServiceKey(cursor.getString(cursor.getColumnIndex("service_key")));
        // Reads back the 1 or 0 encoding; any value other than 1 becomes false.
        account.setHasScanned(cursor.getInt(cursor.getColumnIndex("has_scanned")) == 1);
        account.setIsLoggedIn(cursor.getInt(cursor.getColumnIndex("is_logged_in")) == 1);
        account.setNiceName(cursor.getString(cursor.getColumnIndex("nice_name")));
        account.setIconDbId(cursor.getLong(cursor.getColumnIndex("user_icon_db_id")));
        account.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        account.setLastPermissionsScanned(cursor.getLong(cursor.getColumnIndex("last_permissions_scanned")));
        // Passes -1 as the fallback, matching the no-notification marker that getValues skips.
        account.setNotificationId(getLong(cursor, "notification_db_id", -1));

        return account;
    }
}
