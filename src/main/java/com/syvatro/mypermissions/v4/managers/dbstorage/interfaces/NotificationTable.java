/*
 * Defines the notifications table, which keeps a type, a count and a last-shown time for each
 * notification id, with one row per id.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

import com.syvatro.core.utils.MapBuilder;

import java.util.Map;

public interface NotificationTable extends MPBaseColumns
{
	public static final String Column_NotificationId = "notification_id";
	public static final String Column_NotificationType = "type";
	public static final String Column_NotificationCount = "count";
	public static final String Column_LastShown = "last_shown";
	public static final String TableName = "notifications";
	public static final String CreateTableQuery =
		"CREATE TABLE IF NOT EXISTS " + TableName + "(" + _ID + " INTEGER PRIMARY KEY," + Column_NotificationId
			+ " INTEGER(8)," + Column_NotificationType + " INTEGER(4)," + Column_NotificationCount + " INTEGER(8)," + Column_LastShown
			+ " INTEGER(8)" + ", UNIQUE(" + Column_NotificationId + "))";

	/**
	 * Steps 0 and 3 run the same CREATE TABLE IF NOT EXISTS, so step 3 adds the table to a
	 * database that lacks it and does nothing where the table already exists.
	 */
	Map<Integer, String[]> Updates = new MapBuilder<Integer, String[]>()
		.putBuilder(0, new String[]{CreateTableQuery})
		.putBuilder(3, new String[]{CreateTableQuery});
}
