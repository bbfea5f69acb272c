/*
 * Stores social-network app records (SocialAppBean) in an SQLite table whose database name and
 * table name come from the DataTables value given at construction. Inserts and updates turn bean
 * fields into ContentValues. Reads run through getCursor and getAllAppsFromCursor into
 * getOrCreateApp, which keeps one bean per row id in the instances map, so repeated queries hand
 * back the same objects. The inherited version field, compared with the ADDED__ constants, decides
 * which columns are written and read. setSocialManager must be called before an upgrade to version
 * 4 runs, because onUpgrade uses servicesManager.
 */
package com.syvatro.mypermissions.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.scheduledTasks.RunScansTask;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class SocialAppsDB_Handler extends MyPermissionsSQLiteOpenHelper {

	private static final int DATABASE_VERSION = 4;
	
	/**
	 * Schema versions that gate columns: revoke_id exists from version 3, and the permission,
	 * trust, certification, system and group columns from version 4.
	 */
	public static final int ADD_REVOKE_ID__UNDER_V = 2; 
	public static final int ADDED__RevokeId = 3;
	public static final int ADDED__Permissions = 4;

	public static final String KEY_Id = "_id";
	public static final String KEY_InstallTimestamp = "install_timestamp";
	public static final String KEY_ScanTimestamp = "scan_timestamp";
	public static final String KEY_AppId = "app_id";
	public static final String KEY_VersionCode = "version_code";;
	public static final String KEY_AlertState = "state";
	public static final String KEY_AppIconUrl = "app_icon_url";
	public static final String KEY_AppName = "app_name";
	public static final String KEY_ServiceName = "service_name";
	public static final String KEY_RevokeId = "revoke_id";
	public static final String KEY_Certified = "certified";
	public static final String KEY_Trusted = "trusted";
	public static final String KEY_TrustedTimestamp = "trusted_timestamp";
	public static final String KEY_Permissions = "permissions";
	public static final String KEY_PermissionsTimestamp = "permissions_timestamp";
	public static final String KEY_SystemApp = "systemApp";
	public static final String KEY_GroupId = "group_id";
	
	/**
	 * Shared Gson used to store the permissions value as JSON text in the permissions column.
	 */
	public static final Gson gson = new Gson();
	
	/**
	 * Shared zero-length result returned when getCursor yields no cursor.
	 */
	private final SocialAppBean[] EmptyArray = {};

	private final DB_Manager.DataTables table;
	
	/**
	 * Cache from row _id, boxed as Long, to the bean built for it; filled by inserts and reads and
	 * cleared per row by removeSocialAppFromCache.
	 */
	private HashMap<Object, SocialAppBean> instances = new HashMap<Object, SocialAppBean>();

	private SocialNetworksManager servicesManager;
	
	public SocialAppsDB_Handler(Context context, DB_Manager.DataTables table) {
		super(context, table.getScheme(), null, DATABASE_VERSION);
		this.table = table;
		logInfo("INSTANTIATING DB HANDLER DATABASE: v" + version);
	}
	
	/**
	 * Runs onCreate on the writable database; because the statement uses IF NOT EXISTS, an
	 * existing table and its rows are left as they are.
	 */
	public final void createEmptyTable() {
		onCreate(getWritableDatabase());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logInfo("CREATING DATABASE: " + version);
		
		final StringBuilder stringBuilder = new StringBuilder();
		
		// Column order matters for getAllApps, whose SELECT * returns columns in table order, so
		// _id stays at index 0 where getOrCreateApp reads it.
		stringBuilder.append("CREATE TABLE IF NOT EXISTS " + table.getTableName() + "(");
		stringBuilder.append(KEY_Id).append(" INTEGER PRIMARY KEY,");
		stringBuilder.append(KEY_InstallTimestamp).append(" INTEGER(8),");
		stringBuilder.append(KEY_ScanTimestamp).append(" INTEGER(8),");
		stringBuilder.append(KEY_ServiceName).append(" TEXT,");
		stringBuilder.append(KEY_AppId).append(" TEXT,");
		stringBuilder.append(KEY_VersionCode).append(" INTEGER(4),");
		stringBuilder.append(KEY_AppIconUrl).append(" TEXT,");
		stringBuilder.append(KEY_AppName).append(" TEXT,");
		stringBuilder.append(KEY_AlertState).append(" INTEGER(1),");
		stringBuilder.append(KEY_RevokeId).append(" TEXT,");
		stringBuilder.append(KEY_Certified).append(" INTEGER(1),");
		stringBuilder.append(KEY_TrustedTimestamp).append(" INTEGER(8),");
		stringBuilder.append(KEY_Trusted).append(" INTEGER(1),");
		stringBuilder.append(KEY_PermissionsTimestamp).append(" INTEGER(8),");
		stringBuilder.append(KEY_Permissions).append(" TEXT,");
		stringBuilder.append(KEY_SystemApp).append(" INTEGER(1),");
		stringBuilder.append(KEY_GroupId).append(" TEXT");
		stringBuilder.append(")");
		
		final String CREATE_TABLE =  stringBuilder.toString();
		
		db.execSQL(CREATE_TABLE);
		
		logDebug("Table '" + table + "' Created");
	}

	/**
	 * A failed DROP is only logged, so callers such as onUpgrade go on to recreate the table.
	 */
	private void deleteTable(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
			logDebug("Table '" + table + "' Deleted");
		} catch ( SQLException e ) {
			logError("Error deleting Table '" + table + "'");
		}
	}
	
	public void deleteTable() {
		final SQLiteDatabase db = getWritableDatabase();
		deleteTable(db);
		db.close();
	}

	@Override
	public synchronized void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		logInfo("UPDATING DATABASE: from ==> to: " + oldVersion + " ==> " + newVersion);
		

		// Tables from version 2 or lower gain their table through onCreate; for example, an
		// upgrade from 2 to 4 runs this branch and then also the rebuild below.
		if ( oldVersion <= ADD_REVOKE_ID__UNDER_V &&
			 newVersion >= ADDED__RevokeId ) {
			onCreate(db); 
		}
		
		// Permissions version: rebuild the table from scratch and schedule a fresh scan
		if ( newVersion == ADDED__Permissions ) {
			// The old rows are dropped, the manager's service state is cleared and the table is
			// recreated, then a scan task is queued through the TaskSchedulerManager with a delay
			// argument of 2000.
			deleteTable(db);
			servicesManager.clearServicesState();
			onCreate(db);
			final TaskSchedulerManager taskScheduler = servicesManager.getManager(TaskSchedulerManager.class);
			taskScheduler.executeTask(RunScansTask.getScheduledTask(), 2000);
		}
	}

	public final synchronized void addSocialApp( SocialAppBean... alerts){
		final SQLiteDatabase db = this.getWritableDatabase();

		for (SocialAppBean appBean: alerts)
			if ( getSocialAppByAppId(appBean.getAppId()).length <= 0 ) {
				final ContentValues values = new ContentValues();
				values.put(KEY_InstallTimestamp, appBean.getInstalledTimestamp());
				values.put(KEY_ScanTimestamp, appBean.getScannedTimestamp());
				values.put(KEY_ServiceName, appBean.getServiceKey());
				values.put(KEY_AppId, appBean.getAppId());
				values.put(KEY_AppIconUrl, appBean.getAppIconUrl());
				values.put(KEY_AppName, appBean.getAppName());
				// Booleans go in as 1 or 0 through the is* helpers further down, matching the
				// INTEGER(1) columns.
				values.put(KEY_AlertState, appBean.getState().getState());
	
				if ( version >= ADDED__RevokeId )
					values.put(KEY_RevokeId, appBean.getRevokeId());
				
				
				if ( version >= ADDED__Permissions ) {
					values.put(KEY_VersionCode, appBean.getVersionCode());
					values.put(KEY_Certified, isAppCertified(appBean));
					values.put(KEY_TrustedTimestamp, appBean.getTrustedTimestamp());
					values.put(KEY_Trusted, isAppTrusted(appBean));
					values.put(KEY_PermissionsTimestamp, appBean.getPermissionsTimestamp());
					// A null permissions value leaves the column unset rather than writing JSON.
					if ( appBean.getPermissions() != null )
						values.put(KEY_Permissions, gson.toJson(appBean.getPermissions()));
					values.put(KEY_SystemApp, isSystemApp(appBean));
					values.put(KEY_GroupId, appBean.getGroupId());
				}
				
				// The row id returned by insert (or -1 if the insert fails) becomes the bean's DB
				// id and its cache key.
				final long appId = db.insert(table.getTableName(), null, values);
				
				appBean.setDB_Id(appId);
				
				logInfo("Social App INSERT: Table '" + table + "' - " + appBean);
				
				instances.put(appId, appBean);
			}
		
		try {
			db.close();
		} catch (Exception e) {
			logError("Error closing DB...", e);
		}
	}

	private int isRevokedApp(SocialAppBean appBean) {
		return appBean.wasRevoked() ? 1 : 0;
	}
	
	private int isSystemApp(SocialAppBean appBean) {
		return appBean.isSystem() ? 1 : 0;
	}
	
	protected int isAppOld(SocialAppBean appBean) {
		return appBean.isUnused() ? 1 : 0;
	}
	
	protected int isAppTrusted(SocialAppBean appBean) {
		return appBean.isTrusted() ? 1 : 0;
	}

	protected int isAppCertified(SocialAppBean appBean) {
		return appBean.isCertified() ? 1 : 0;
	}

	/**
	 * Results come ordered by scan timestamp descending, so when several rows match, the most
	 * recently scanned one is returned.
	 */
	public SocialAppBean getSocialAppByServiceAndAppId(String serviceName, String appId) {
		SocialAppBean res[] = getSocialApps( KEY_AppId + "=? and " + KEY_ServiceName + "=?", appId, serviceName );
		return res.length > 0 ? res[0] : null;
	}
	
	public SocialAppBean[] getSocialAppByAppId(String appId) {
		return getSocialApps( KEY_AppId + "=?", appId);
	}
	
	/**
	 * Rows are matched by comparing the bean's getId() with _id; only the permission, version-code
	 * and install-time columns change.
	 */
	public final synchronized void updatePermissions( SocialAppBean... alerts){
		final SQLiteDatabase db = this.getWritableDatabase();
		
		for (SocialAppBean appBean: alerts) {
			final ContentValues values = new ContentValues();
			values.put(KEY_PermissionsTimestamp, appBean.getPermissionsTimestamp());
			values.put(KEY_Permissions, gson.toJson(appBean.getPermissions()));
			values.put(KEY_VersionCode, appBean.getVersionCode());
			values.put(KEY_InstallTimestamp, appBean.getInstalledTimestamp());
			db.update(table.getTableName(), values, KEY_Id + " = ?",new String[] { String.valueOf(appBean.getId()) });
			logInfo("Social App UPDATED PERMISSIONS: Table '" + table + "' - " + appBean);
		}
		db.close();
	}

	/**
	 * Writes just the alert state and the certified, trusted, trusted-timestamp and system flags,
	 * leaving permissions and names untouched.
	 */
	public final synchronized void updateAppStateBean ( SocialAppBean... alerts){
		final SQLiteDatabase db = this.getWritableDatabase();
		
		for (SocialAppBean appBean: alerts) {
			final ContentValues values = new ContentValues();
			values.put(KEY_AlertState, appBean.getState().getState());
			values.put(KEY_Certified, isAppCertified(appBean));
			values.put(KEY_TrustedTimestamp, appBean.getTrustedTimestamp());
			values.put(KEY_Trusted, isAppTrusted(appBean));
			values.put(KEY_SystemApp, isSystemApp(appBean));
			db.update(table.getTableName(), values, KEY_Id + " = ?",new String[] { String.valueOf(appBean.getId()) });
			logInfo("Social App UPDATED ALERT: Table '" + table + "' - " + appBean);
		}
		db.close();
	}
	
	/**
	 * The cursor must sit on a row whose column 0 is _id. A cached bean is returned as it is and
	 * the cursor values are ignored; only an unseen id builds a new bean from the cursor.
	 */
	private synchronized SocialAppBean getOrCreateApp( Cursor cursor ) {
		final long id = cursor.getLong(0);
		SocialAppBean socialAppBean = instances.get(id);
		if ( socialAppBean == null) {
			socialAppBean = new SocialAppBean(cursor, version);
			instances.put(id, socialAppBean);
		}
		return socialAppBean;
	}
	
	/**
	 * The cache is checked first; on a miss the database is queried by _id, which also caches the
	 * bean found through getOrCreateApp.
	 */
	public synchronized SocialAppBean getSocialAppBeanBy_DB_ID(long id) {
		SocialAppBean socialAppBean = instances.get(id);
		if ( socialAppBean == null ) {
			final SocialAppBean[] socialAppByDB_ID = getSocialApps( KEY_Id  + "=?", "" + id );
			if ( socialAppByDB_ID == null || socialAppByDB_ID.length == 0 ) 
				socialAppBean = null;
			else socialAppBean = socialAppByDB_ID[0];
		}
		return socialAppBean;
	}

	/**
	 * At least one service name is required, since the first is read unconditionally. For ("a",
	 * "b") the clause becomes "service_name=? OR service_name=?" with parameters [a, b].
	 */
	public SocialAppBean[] getAppsByService(String... serviceNames) {

		String where = KEY_ServiceName + "=?";
		final ArrayList<String> params = new ArrayList<String>();
		params.add(serviceNames[0]);

		for (int i = 1; i < serviceNames.length; i++) {
			where += " OR " + KEY_ServiceName + "=?";
			params.add(serviceNames[i]);
		}
		final String[] param = params.toArray(new String[params.size()]);
		
		return getSocialApps(where, param);
	}

	
	/**
	 * The column list follows the same version gates as addSocialApp, so columns absent from an
	 * older schema are not asked for; _id is always first.
	 */
	public synchronized Cursor getCursor( String KEY_selection, String... selections){
		final SQLiteDatabase db = this.getReadableDatabase();

		final ArrayList<String> collumnsList = new ArrayList<String>();
		collumnsList.add(KEY_Id);
		collumnsList.add(KEY_InstallTimestamp);
		collumnsList.add(KEY_ScanTimestamp);
		collumnsList.add(KEY_ServiceName);
		collumnsList.add(KEY_AppId);
		collumnsList.add(KEY_VersionCode);
		collumnsList.add(KEY_AppIconUrl);
		collumnsList.add(KEY_AppName);
		collumnsList.add(KEY_AlertState);
		
		if ( version >= ADDED__RevokeId )	
			collumnsList.add(KEY_RevokeId);
		
		if ( version >= ADDED__Permissions ) {
			collumnsList.add(KEY_Certified);
			collumnsList.add(KEY_TrustedTimestamp);
			collumnsList.add(KEY_Trusted);
			collumnsList.add(KEY_PermissionsTimestamp);
			collumnsList.add(KEY_Permissions);
			collumnsList.add(KEY_SystemApp);
			collumnsList.add(KEY_GroupId);
		}
		
		
		final String[] columns = collumnsList.toArray(new String[collumnsList.size()]);

		final Cursor cursor = db.query(table.getTableName(), columns, KEY_selection, selections, null, null, KEY_ScanTimestamp + " DESC");
		
        return cursor;
	}
	
	public final synchronized SocialAppBean[] getSocialApps( String KEY_selection, String... selections){

		final Cursor cursor = getCursor(KEY_selection, selections);
		
		if ( cursor == null )
			return EmptyArray;

        return getAllAppsFromCursor(cursor);
	}

	/**
	 * Walks every row, resolving each through the cache, and closes the cursor before returning;
	 * an empty cursor yields an empty array.
	 */
	private SocialAppBean[] getAllAppsFromCursor(Cursor cursor) {
		final ArrayList<SocialAppBean> alertList = new ArrayList<SocialAppBean>();
        if (cursor.moveToFirst()) do {
        	alertList.add( getOrCreateApp(cursor) );
    	}while(cursor.moveToNext());
        
        cursor.close();
        return alertList.toArray( new SocialAppBean[alertList.size()]);
	}
	
	/**
	 * The row is deleted before the lookup, so the bean is found to be marked revoked only if it
	 * is still in the cache; the cache entry itself is not removed here.
	 */
	public synchronized void deleteSocialAppById( long id ){
		final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table.getTableName(), KEY_Id + " = ?", new String[] { String.valueOf(id) });
        db.close();
        
        SocialAppBean socialAppBean = getSocialAppBeanBy_DB_ID(id);
        if ( socialAppBean != null )
        	socialAppBean.setRevoked();
		
	}
	
	public synchronized void removeSocialAppFromCache( long dbId ) {
		instances.remove(dbId);
	}
	
	/**
	 * The matching beans are read before the delete, because afterwards the query would find no
	 * rows; each is then marked revoked and dropped from the cache.
	 */
	public synchronized void deleteSocialAppByAppId( String appId ){
		final SocialAppBean[] allSamePackage = getSocialAppByAppId(appId);
		
		final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table.getTableName(), KEY_AppId + " = ?", new String[] { String.valueOf(appId) });
        db.close();
        
        for (SocialAppBean socialAppBean: allSamePackage) {
        	logInfo("Social App DELETED: Table '" + table + "' - " + socialAppBean);
        	socialAppBean.setRevoked();
        	removeSocialAppFromCache( socialAppBean.getId() );
        }
        
	}

	/**
	 * Deletes rows whose _id is below limit, for example limit 10 removes ids 1 to 9; cached beans
	 * for those rows remain in instances.
	 */
	public synchronized void deleteSocialNetworkAlertBeanOlderThan( long limit ){
		final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table.getTableName(), KEY_Id + " < ?", new String[] { String.valueOf(limit) });
        db.close();
	}
	
	public synchronized SocialAppBean[] getAllApps(){

		final SQLiteDatabase db = this.getReadableDatabase();

		// Reads every column of every row without ordering, relying on the table's own column
		// order.
		final Cursor cursor = db.rawQuery("Select * from " + table.getTableName(),null);
		
		return getAllAppsFromCursor(cursor);
	}

	/**
	 * Supplies the manager that onUpgrade uses to clear service state and reach the task
	 * scheduler.
	 */
	public void setSocialManager(SocialNetworksManager manager) {
		this.servicesManager = manager;
	}

	public void deleteAllSocialApps() {
		final SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause makes delete remove every row; the cache is left unchanged.
        db.delete(table.getTableName(), null, new String[] {});
        db.close();
	}

	public void deleteAppsForService(String serviceKey) {
		final SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows of one service key without touching the cache or marking beans revoked.
        db.delete(table.getTableName(), KEY_ServiceName + " = ?", new String[] { serviceKey });
        db.close();
	}

}
