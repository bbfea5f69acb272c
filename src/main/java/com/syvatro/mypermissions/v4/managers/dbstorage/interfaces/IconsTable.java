/*
 * Defines the icons table, which caches each icon's base64 data under its URL, with one row per
 * URL, plus the clause for finding a row by URL and a single creation step in Updates.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

import com.syvatro.core.utils.MapBuilder;

import java.util.Map;

public interface IconsTable extends MPBaseColumns
{
	public static final String Column_IconUrl = "icon_url";
	public static final String Column_IconBase64 = "icon_base64";
	public static final String TableName = "icons";
	public static final String CreateTableQuery =
		"CREATE TABLE IF NOT EXISTS " + TableName + "(" + _ID + " INTEGER PRIMARY KEY," + Column_UpdatedAt  + " INTEGER(8)," + Column_IconUrl + " STRING," + Column_IconBase64 + " STRING" + ", UNIQUE(" + Column_IconUrl + "))";
	public static final String WhereClause_IconUrl = Column_IconUrl + "=?";

	Map<Integer, String[]> Updates = new MapBuilder<Integer, String[]>()
		.putBuilder(0, new String[]{CreateTableQuery});
}
