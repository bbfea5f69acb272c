/*
 * Gives the tables that extend it an updated_at column and a clause for looking up rows by id.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

import android.provider.BaseColumns;

public interface MPBaseColumns extends BaseColumns
{
	public static final String Column_UpdatedAt = "updated_at";
	public static final String WhereClause_ItemById = _ID + " IN (?)";
}
