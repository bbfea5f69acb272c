/*
 * Holds the SQL names, clauses and schema statements for the accounts table, which keeps one row
 * per service key and user id pair along with its scan, login, icon and notification references.
 * Clauses get their values from arguments bound to their ? placeholders. Updates groups the
 * statements under integer keys, and each array runs in its listed order.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

import com.syvatro.core.utils.MapBuilder;

import java.util.Map;

public interface AccountsTable extends MPBaseColumns
{
	public static final String Column_NiceName = "nice_name";
	public static final String Column_ServiceKey = "service_key";
	public static final String Column_UserId = "user_id";
	public static final String Column_IconDbId = "user_icon_db_id";
	// When the permissions were last scanned
	public static final String Column_LastPermissionsScanned = "last_permissions_scanned";
	public static final String Column_NotificationDbId = "notification_db_id";
	public static final String Column_HasScanned = "has_scanned";
	public static final String Column_IsLoggedIn = "is_logged_in";

	/**
	 * Returns each distinct service key once, under the result column name services.
	 */
	public static final String QueryParam_DistinctServices = "DISTINCT(" + Column_ServiceKey + ") AS services";
	public static final String TableName = "accounts";
	public static final String WhereClause_ServiceKey = Column_ServiceKey + " IN (?)";
	public static final String WhereClause_HasScanned = Column_HasScanned + "=?";
	public static final String WhereClause_LoggedIn = Column_IsLoggedIn + "=?";
	/**
	 * Matches the same pair as the table's UNIQUE constraint, so binding one service key selects
	 * at most one row.
	 */
	public static final String WhereClause_UserIdAndService = Column_UserId + "=? and " + Column_ServiceKey + " IN (?)";
	public static final String Update001_AddNotificationId =
		"ALTER TABLE " + TableName + " ADD COLUMN " + Column_NotificationDbId + " INTEGER(8);";
	/**
	 * Lists nine of the ten current columns and leaves out notification_db_id. The rebuild copies
	 * these columns into a temporary backup, drops and recreates the table, and then copies them
	 * back with null appended for the tenth column.
	 */
	public static final String Update002_ColumnsToKeep = "_id," + Column_NiceName + "," + Column_HasScanned + "," + Column_IsLoggedIn + "," + Column_ServiceKey + "," + Column_UserId + "," + Column_IconDbId + "," + MPBaseColumns.Column_UpdatedAt + "," + Column_LastPermissionsScanned;
	// Rebuilds the table to clear the column type bug
	public static final String[] Update002_AddClearColumnTypeBug = {
		"CREATE TEMPORARY TABLE " + TableName + "_backup(" + Update002_ColumnsToKeep + ");",
		"INSERT INTO " + TableName + "_backup SELECT " + Update002_ColumnsToKeep + " FROM " + TableName + ";",
		"DROP TABLE " + TableName + ";",
		AccountsTable.CreateTableQuery,
		"INSERT INTO " + TableName + " SELECT " + Update002_ColumnsToKeep + ",null" + " FROM " + TableName + "_backup;",
		"DROP TABLE " + TableName + "_backup;",
	};
	/**
	 * The rebuild's INSERT ... SELECT relies on this column order, with notification_db_id last;
	 * reordering the columns would shift copied values into the wrong columns.
	 */
	public static final String CreateTableQuery =
		"CREATE TABLE IF NOT EXISTS " + TableName + "(" + _ID + " INTEGER PRIMARY KEY," + Column_NiceName + " TEXT," + Column_HasScanned + " INTEGER(1)," + Column_IsLoggedIn + " INTEGER(1)," + Column_ServiceKey + " TEXT," + Column_UserId + " TEXT," + Column_IconDbId + " INTEGER(8)," + MPBaseColumns.Column_UpdatedAt + " INTEGER(8)," + Column_LastPermissionsScanned + " INTEGER(8)," + Column_NotificationDbId + " INTEGER(8)" + ", UNIQUE(" + Column_ServiceKey + ',' + Column_UserId + "))";

	public static final Map<Integer, String[]> Updates = new MapBuilder<Integer, String[]>()
		.putBuilder(0, new String[]{CreateTableQuery})
		.putBuilder(1, new String[]{Update001_AddNotificationId})
		.putBuilder(2, Update002_AddClearColumnTypeBug);
}
