/*
 * Models one app found for a service, built either through setters or from a database cursor row.
 * It tracks the app's alert lifecycle, trust flags and a week-long permissions cache. setOld,
 * onNotificationPosted, onNotificationClicked and setRevoked move the state through AlertState
 * values. Predicates such as isNotification, isRecentlyAdded and isNoLongerAlert combine state,
 * trust, permissions and install time. The nested classes hold permissions deserialised from JSON
 * through the shared Gson instance.
 */
package com.syvatro.mypermissions.managers.socialService;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.syvatro.mypermissions.database.SocialAppsDB_Handler;

public final class SocialAppBean {

	/**
	 * One permission group; its package-private fields are filled by Gson when AppPermissions is
	 * parsed from JSON.
	 */
	public static final class AppPermissionsGroup {
		
		String key;
		String[] sub_permissions;
		
		/**
		 * Joins the sub-permissions with comma and space: {a, b, c} gives "a, b, c" and an empty
		 * array gives "". A null array throws NullPointerException, whereas toString reports it as
		 * 0.
		 */
		public String getPermissionsAsString() {
			String cachePremissions = "";
			if(sub_permissions.length == 0)
				cachePremissions = "";
			else {
				cachePremissions = sub_permissions[0];
				for(int i = 1; i < sub_permissions.length; i++)
					cachePremissions += ", " + sub_permissions[i];
			}
			return cachePremissions;
		}
		
		public final String getKey() { return key; }
		
		public final String[] getPermissions() { return sub_permissions; }
		
		public String toString() { return key + " (" + (sub_permissions == null ? "0" : sub_permissions.length) + ")"; }
	}
	
	public static final class AppPermissions {
		
		AppPermissionsGroup[] permissions;
		
		public void setPermissions(AppPermissionsGroup[] permissions) { this.permissions = permissions; }
		
		public AppPermissionsGroup[] getGroups() { return permissions; }
		
		/**
		 * True as soon as any group has at least one sub-permission; groups with null or empty
		 * arrays are skipped. A null permissions array throws NullPointerException.
		 */
		public boolean hasPermissions() {
			boolean hasPermissions = false;
			for(AppPermissionsGroup s : permissions)
				if(s.sub_permissions != null && s.sub_permissions.length > 0) {
					hasPermissions = true;
					break;
				}
			return hasPermissions;
		}
		
		/**
		 * One group per line, for example "camera (2)" followed by a newline.
		 */
		public String toString() {
			String toRet = "";
			for(AppPermissionsGroup s : permissions)
				toRet += s + "\n";
			return toRet;
		}
	}
	
	
	/**
	 * The int each constant carries is the value stored in the database column. Declaration order
	 * also matters: isNoLongerAlert compares ordinals, so Notification, NotificationShown and
	 * Alert count as coming before App.
	 */
	public enum AlertState {
		Notification(0), NotificationShown(1), Alert(2), App(3), Unused(4), Revoked(5);

		private final int state;

		private AlertState(int state) {
			this.state = state;
		}

		/**
		 * Linear search by stored int. An unknown value such as 9 throws
		 * EnumConstantNotPresentException, which propagates out of the cursor constructor and
		 * setState(int).
		 */
		public final static AlertState getStateByValue(int stateMode) {
			AlertState[] values = AlertState.values();
			for (AlertState state : values) {
				if (state.state == stateMode)
					return state;
			}
			throw new EnumConstantNotPresentException(AlertState.class, "value: " + stateMode);
		}
		
		public int getState() {
			return state;
		}
	}

	private String appId;
	private String appName;
	private String appIconUrl;

	// optional: appIcon bitmap
	private Bitmap appIcon;
	private boolean loadingIcon;

	private String serviceName;

	// database id
	private long dbId;

	private long installedTimestamp;
	private long scannedTimestamp;
	/**
	 * -1 marks unknown. A versionCode of -1 drops the version suffix in SocialAppTools id strings,
	 * and a permissionsTimestamp of -1 makes the cache count as stale.
	 */
	private int versionCode = -1;
	private long trustedTimestamp = -1L;
	private long permissionsTimestamp = -1L;
	private String revokeId;

	private String groupId;

	private boolean trusted;
	private boolean certified;
	private AppPermissions permissions;
	
	private boolean systemApp;
	
	/**
	 * New beans start in Alert, so isAlert and isRecentlyAdded are true until the state changes.
	 */
	private AlertState state = AlertState.Alert;
	private boolean updated;

	public SocialAppBean() {

	}

	/**
	 * Reads columns strictly by position, so the query's column order must match this sequence.
	 * The schema version gates the extra columns: 3 and above add revokeId, and 4 and above add
	 * the trust, permissions cache, system flag and group id columns. Rows from older versions
	 * keep the field defaults.
	 */
	public SocialAppBean(Cursor cursor, int version) {
		int counter = 0;
		this.dbId = cursor.getLong(counter++);
		this.installedTimestamp = cursor.getLong(counter++);
		this.scannedTimestamp = cursor.getLong(counter++);
		this.serviceName = cursor.getString(counter++);
		this.appId = cursor.getString(counter++);
		this.versionCode = cursor.getInt(counter++);
		this.appIconUrl = cursor.getString(counter++);
		this.appName = cursor.getString(counter++);
		this.state = AlertState.getStateByValue(cursor.getInt(counter++));

		if (version >= 3) {
			this.revokeId = cursor.getString(counter++);
		}

		if (version >= 4) {
			this.certified = cursor.getInt(counter++) == 1;
			this.trustedTimestamp = cursor.getLong(counter++);
			this.trusted = cursor.getInt(counter++) == 1;
			this.permissionsTimestamp = cursor.getLong(counter++);
			final String permissionsAsJson = cursor.getString(counter++);
			// The cached JSON is parsed only when it is non-empty and the permissionsTimestamp
			// read just above is under a week old. Otherwise permissions stays null and
			// hasPermissions returns false.
			if(permissionsAsJson != null && permissionsAsJson.length() != 0 && isPermissionsCacheValid())
				this.permissions = SocialAppsDB_Handler.gson.fromJson(permissionsAsJson, AppPermissions.class);
			this.systemApp = cursor.getInt(counter++) == 1;
			this.groupId = cursor.getString(counter++);
		}

	}

	public String toString() {
		return "[" + dbId + ", " + state + ", " + appId + "] " + serviceName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public final boolean isLoadingIcon() {
		return loadingIcon;
	}

	public final void setLoadingIcon(boolean loadingIcon) {
		this.loadingIcon = loadingIcon;
	}

	public long getId() {
		return dbId;
	}

	public final String getServiceKey() {
		return serviceName;
	}

	public final String getAppIconUrl() {
		return appIconUrl;
	}

	public final String getAppName() {
		return appName;
	}

	public final String getAppId() {
		return appId;
	}

	/**
	 * @return the revoke id if one is set, otherwise the app id
	 */
	public String getRevokeId() {
		return revokeId == null ? appId : revokeId;
	}

	public final long getInstalledTimestamp() {
		return installedTimestamp;
	}

	public final void setInstalledTimestamp(long installedTimestamp) {
		// Keeps the first install time: the value is applied only while the field is still 0.
		// setUpdateTimestamp below overwrites it unconditionally.
		if (this.installedTimestamp == 0)
			this.installedTimestamp = installedTimestamp;
	}

	public final void setUpdateTimestamp(long installedTimestamp) {
		this.installedTimestamp = installedTimestamp;
	}

	public final void setScanTimestamp() {
		// Stamps only the first scan; later calls leave the time unchanged.
		if (this.scannedTimestamp == 0)
			this.scannedTimestamp = System.currentTimeMillis();
	}

	public final long getScannedTimestamp() {
		return scannedTimestamp;
	}

	public final AlertState getState() {
		return state;
	}

	public final Bitmap getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Bitmap appIcon) {
		this.appIcon = appIcon;
	}

	public void setState(int state) {
		setState(AlertState.getStateByValue(state));
	}

	public void setState(AlertState state) {
		this.state = state;
	}

	public void setDB_Id(long id) {
		this.dbId = id;
	}

	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
		// Untrusting resets the timestamp to -1.
		trustedTimestamp = trusted ? System.currentTimeMillis() : -1;
	}

	public boolean isTrusted() {
		// A certified app counts as trusted even when the trusted flag is false.
		return certified ? true : trusted;
	}

	public boolean isCertified() {
		return certified;
	}

	public void setPermissions(AppPermissions permissions) {
		// Any call restarts the one-week cache window, even when the argument is null.
		this.permissionsTimestamp = System.currentTimeMillis();
		this.permissions = permissions;
	}

	public AppPermissions getPermissions() {
		return permissions;
	}

	// refresh once a week
	public boolean needToRefreshPermissions() {
		// 604800000 ms is 7 days. With the initial timestamp of -1, this returns true.
		return System.currentTimeMillis() - permissionsTimestamp > 604800000L;
	}

	public void setCertified(boolean certified) {
		this.certified = certified;
	}

	public long getPermissionsTimestamp() {
		return permissionsTimestamp;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public boolean isSystem() {
		return systemApp;
	}

	public boolean isNative() {
		// Throws NullPointerException if serviceName was never set.
		return getServiceKey().equals(AndroidSocialService.AndroidServiceKey);
	}

	public boolean isPermissionsCacheValid() {
		return System.currentTimeMillis() - permissionsTimestamp < 604800000L;
	}

	public long getTrustedTimestamp() {
		return trustedTimestamp;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	public boolean hasPermissions() {
		return getPermissions() != null && getPermissions().hasPermissions();
	}

	public void setUpdateFlag(boolean b) {
		this.updated = b;
	}

	public boolean hasUpdated() {
		return this.updated;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setRevoked() {
		setState(AlertState.Revoked);
	}

	public final boolean isUnused() {
		// Certification or trust keeps an app out of the unused set, even when it is in the Unused
		// state.
		return getState() == AlertState.Unused && !isCertified() && !isTrusted();
	}

	public final void setOld(boolean wasNew) {
		// true moves the app to Unused. false moves an app that isUnused to App and leaves every
		// other state alone.
		if (wasNew) {
			setState(AlertState.Unused);
		} else if(isUnused()) {
			setState(AlertState.App);
		}
	}
	
	public boolean wasRevoked() {
		return getState() == AlertState.Revoked;
	}

	public boolean isAlert() {
		return getState() == AlertState.Alert;
	}

	// three days
	public boolean isRecentlyAdded() {
		// 259200000 ms is 3 days; being in the Alert state is enough on its own.
		return isAlert() || isNewAlert(259200000);
	}

	protected boolean isNewAlert(int interval) {
		long timestamp;
		// An installed time of -1 falls back to the scan time. The default of 0 is not treated as
		// missing, so it yields false. Example: an install 2 days ago passes a 3-day interval, and
		// one 4 days ago fails it.
		if (this.getInstalledTimestamp() == -1L)
			timestamp = this.getScannedTimestamp();
		else
			timestamp = this.getInstalledTimestamp();
		return System.currentTimeMillis() - timestamp <= interval;
	}
	
	public boolean isNoLongerAlert() {
		// True when the state comes before App (Notification, NotificationShown or Alert) and the
		// app either has no permissions, was installed more than 3 days ago, or is trusted or
		// certified.
		return (!hasPermissions() || !isNewAlert(259200000) || isTrusted() || isCertified()) && getState().ordinal() < AlertState.App.ordinal();
	}

	public boolean isNotification() {
		// Only an untrusted, uncertified app that is still in Notification and has permissions
		// qualifies. onNotificationPosted then moves it to NotificationShown, and
		// onNotificationClicked moves it to Alert.
		return getState() == AlertState.Notification && hasPermissions() && !isTrusted() && !isCertified();
	}

	public boolean hasNotificationShown() {
		return getState() == AlertState.NotificationShown;
	}

	public void onNotificationClicked() {
		setState(AlertState.Alert);
	}

	public void onNotificationPosted() {
		setState(AlertState.NotificationShown);
	}
}
