/*
 * Maps DB_Icon objects to and from icon-table rows. getValues writes the URL, Base64 image and
 * update time, and map restores them along with the row's _id. The URL is written through
 * getIconUrl, so a "//" URL is stored with its https: prefix.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvatro.core.managers.storage.DBTypeHandler;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.IconsTable;

public class DB_IconConverter implements DBTypeHandler<DB_Icon>, IconsTable
{
    @Override
    public ContentValues getValues(DB_Icon icon)
    {
        ContentValues values = new ContentValues();

        values.put("icon_url", icon.getIconUrl());
        values.put("icon_base64", icon.getIconBase64());
        values.put("updated_at", icon.getUpdatedAt());


        return values;
    }


    @Override
    public DB_Icon map(Cursor cursor)
    {
        DB_Icon icon = new DB_Icon();

        // These setters are package-private, so only code in this package can rebuild an icon this
        // way.
        icon.setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        icon.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
        icon.setIconBase64(cursor.getString(cursor.getColumnIndex("icon_base64")));
        icon.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        return icon;
    }
}
