/*
 * Defines the apps table, which holds one row per app per account, and the SQL fragments used to
 * query it, including a join that reaches account data through account_id. Clauses take their
 * values from bound ? arguments. Time windows are compared in milliseconds and permission
 * categories as bit masks. Updates lists the schema statements for each integer step.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage.interfaces;

import android.provider.BaseColumns;

import com.syvatro.core.utils.MapBuilder;

import java.util.Map;

public interface AppsTable extends BaseColumns
{
	public static final String Column_AccountId = "account_id";
	public static final String Column_AppId = "app_id";
	public static final String Column_AppName = "app_name";
	public static final String Column_Version = "version";
	public static final String Column_Permissions = "permissions";
	public static final String Column_NewPermissions = "new_permissions";
	public static final String Column_NewPermissionsTimestamp = "new_permissions_timestamp";
	public static final String Column_AlternativeApps = "alternative_apps";
	public static final String Column_MP_RiskScore = "mp_risk_sort";
	public static final String Column_MP_RiskLevel = "mp_risk_level";
	/*
	*  Denotes that the app is installed as part of the phone package
	* */
	public static final String Column_SystemApp = "system_app";
	public static final String Column_AlternativeTriggers = "alternative_triggers";
	public static final String Column_Trusted = "is_trusted";
	public static final String Column_IconId = "icon_id";
	public static final String Column_StoreCategory = "store_category";
	public static final String Column_StoreDescription = "store_description";
	public static final String Column_StoreRating = "store_rating";
	/*
	*  The timestamp of when the package was installed
	* */
	public static final String Column_InstalledTimestamp = "installed_timestamp";
	public static final String Column_UpdatedEntryAt = "updated_entry_at";
	// The system notification id
	public static final String Column_NotificationSystemId = "notification_id";
	public static final String Column_PermissionsCategory = "permissions_category";
	public static final String AllAppsByAccount_Query = Column_AccountId + " IN (?)";
	/**
	 * Tests bits of the stored mask: binding 4 and 4 matches a stored 6 (6 & 4 = 4) but not a
	 * stored 3 (3 & 4 = 0). Binding one mask for both values requires every bit in that mask to be
	 * set.
	 */
	public static final String AllAppsByPermissionsCategory_Query = "(" + Column_PermissionsCategory + " & ?) == ?";
	/**
	 * This clause is appended after the apps table name and aliases apps as _A and accounts as _B,
	 * so any clause that refers to _B, such as WhereClause_AppsByServiceKey, needs this join in
	 * the same query. Because it is a LEFT JOIN, an app with no matching account keeps its row,
	 * with null account columns.
	 */
	public static final String JoinClause_AppsAndAccounts = "_A LEFT JOIN " + AccountsTable.TableName + " _B on _A." + Column_AccountId + "= _B." + AccountsTable._ID;
	public static final String WhereClause_AppsByServiceKey = "_B." + AccountsTable.Column_ServiceKey + " IN (?)";
	public static final String TableName = "apps";
	public static final String WhereClause_AccountAndAppId = Column_AccountId + " IN (?) and " + Column_AppId + "=?";
	public static final String WhereClause_AccountAndAppIdAndVersion = Column_AccountId + " IN (?) and " + Column_AppId + "=? and " + Column_Version + "=?";
	/**
	 * The ? is concatenated into the pattern, so SQLite binds it as a parameter.
	 */
	public static final String WhereClause_ExistingAlternativeApp = Column_AlternativeApps + " LIKE '%' || ? || '%'";
	/**
	 * strftime('%s','now') gives the current Unix time in seconds, which is scaled to milliseconds
	 * here. The bound argument is therefore a window in milliseconds: 86400000 keeps apps
	 * installed within the last day. Stored timestamps must also be in milliseconds.
	 */
	public static final String WhereClause_InstalledInterval = Column_InstalledTimestamp + " > (strftime('%s','now')*1000 - ?)";
	/**
	 * Uses the same millisecond window, applied to the time new permissions were recorded.
	 */
	public static final String WhereClause_NewPermissionsInterval = Column_NewPermissionsTimestamp + " > (strftime('%s','now')*1000 - ?)";
	public static final String QueryParam_AllAppsCount = "COUNT(*) AS allApps";
	/**
	 * Counts trusted apps only while is_trusted holds 0 or 1; SQLite returns null rather than 0
	 * when no rows match.
	 */
	public static final String QueryParam_TrustedAppsCount = "SUM(" + Column_Trusted + ") AS trustedApps";
	public static final String WhereClause_HasNewPermissions = Column_NewPermissions + " IS NOT NULL";
	public static final String WhereClause_HasNoNewPermissions = Column_NewPermissions + " IS NULL";
	public static final String WhereClause_IsTrusted = Column_Trusted + "=?";
	public static final String WhereClause_NotificationSystemId = Column_NotificationSystemId + "=?";
	/**
	 * The placeholder is concatenated into the quoted pattern, so the argument passed for it is bound.
	 */
	public static final String WhereClause_SimilarTrigger = Column_AlternativeTriggers + " LIKE '%\"' || ? || '\"%'";
	public static final String Update001_AddNotificationId =
		"ALTER TABLE " + TableName + " ADD COLUMN " + Column_NotificationSystemId + " INTEGER(8);";
	public static final String Update006_AddNewPermissionsTimestamp =
		"ALTER TABLE " + TableName + " ADD COLUMN " + Column_NewPermissionsTimestamp + " INTEGER(8);";
	/**
	 * UNIQUE(account_id, app_id) lets the same app appear once under each account.
	 */
	public static final String CreateTableQuery =
		"CREATE TABLE IF NOT EXISTS " + TableName + "(" + _ID + " INTEGER PRIMARY KEY," + Column_AccountId + " INTEGER(8)," + Column_IconId + " INTEGER(8)," + Column_AppId + " TEXT," + Column_AppName + " TEXT," + Column_Version + " INTEGER(8)," + Column_Trusted + " INTEGER(1)," + Column_Permissions + " TEXT," + Column_NewPermissions + " TEXT," + Column_NewPermissionsTimestamp + " INTEGER(8)," + Column_PermissionsCategory + " INTEGER(8)," + Column_AlternativeApps + " TEXT," + Column_MP_RiskScore + " REAL,"
			+ Column_MP_RiskLevel + " REAL," + Column_SystemApp + " INTEGER(1)," + Column_StoreCategory + " TEXT," + Column_StoreDescription + " TEXT," + Column_AlternativeTriggers
			+ " TEXT," + Column_StoreRating + " REAL," + Column_InstalledTimestamp + " INTEGER(8)," + Column_UpdatedEntryAt + " INTEGER(8)," + Column_NotificationSystemId + " INTEGER(8)," + " UNIQUE(" + Column_AccountId + ',' + Column_AppId + "))";

	/**
	 * The step keys are not contiguous; steps with no statements for this table are absent from
	 * the map.
	 */
	public static final Map<Integer, String[]> Updates = new MapBuilder<Integer, String[]>()
		.putBuilder(0, new String[]{CreateTableQuery})
		.putBuilder(1, new String[]{Update001_AddNotificationId})
		.putBuilder(6, new String[]{Update006_AddNewPermissionsTimestamp});
}
