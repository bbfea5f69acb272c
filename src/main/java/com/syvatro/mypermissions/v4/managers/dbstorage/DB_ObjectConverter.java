/*
 * Cursor readers for converters that must tolerate missing columns. Each one looks up the column
 * by name and returns the caller's default when getColumnIndex reports -1, or otherwise the value
 * from the current row.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.database.Cursor;

public class DB_ObjectConverter
{
    /**
     * For example, getLong(cursor, "installed_timestamp", -1) returns -1 when the query's
     * projection lacks that column.
     */
    protected final long getLong(Cursor cursor, String columnName, long defaultValue)
    {
        int index = cursor.getColumnIndex(columnName);

        if (index == -1)
        {
            return defaultValue;

        }
        return cursor.getLong(index);


    }

    protected final int getInt(Cursor cursor, String columnName, int defaultValue)
    {
        int index = cursor.getColumnIndex(columnName);

        if (index == -1)
        {
            return defaultValue;

        }
        return cursor.getInt(index);
    }

    protected final float getFloat(Cursor cursor, String columnName, float defaultValue)
    {

        int index = cursor.getColumnIndex(columnName);

        if (index == -1)
        {
            return defaultValue;

        }
        return cursor.getFloat(index);

    }

    protected final String getString(Cursor cursor, String columnName, String defaultValue)
    {

        int index = cursor.getColumnIndex(columnName);

        if (index == -1)
        {
            return defaultValue;

        }
        return cursor.getString(index);

    }

}
