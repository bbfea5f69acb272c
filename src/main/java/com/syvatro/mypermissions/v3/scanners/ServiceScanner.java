/*
 * Scans one social service for apps and, unless told to skip, refreshes the permissions of the
 * apps stored for that service. Subclasses supply the app scan (scanApps) and the per-app
 * permission lookup (fetchAppsPermissions); scanService drives the rest. Stale apps are read from
 * the database, the server is asked which of them it lacks, those are fetched and uploaded, and
 * then fresh permissions for every stale app are downloaded, diffed against the stored ones and
 * saved. Success ends in onScanCompleted and failure in onError; both tell the script manager the
 * scan for this service is done.
 */
package com.syvatro.mypermissions.v3.scanners;

import com.syvatro.core.BaseApplication;
import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.PermissionsUpdateNotification;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.serverApi.MissingAppsResponseListener;
import com.syvatro.mypermissions.managers.serverApi.PermissionsResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.utils.AndroidLogger;
import com.syvatro.mypermissions.v3.managers.AppsUpdateManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base for one service's background scan; an instance keeps per-run state (appIdToApp,
 * newApps), and a subclass reports found apps through onNewAppDetected.
 */
public abstract class ServiceScanner extends AndroidLogger implements
		BL_ManagerDelegator {
	protected final ScriptExecutionManager scriptsManager;
	protected final SocialNetworksManager servicesManager;
	protected final SocialService serviceToScan;
	protected final BaseApplication application;
	protected final UserManager serverApi;
	/**
	 * Filled by onNewAppDetected and emptied of apps the server later reports as having no
	 * permissions; hasNotifications reads its size.
	 */
	private ArrayList<SocialAppBean> newApps = new ArrayList<SocialAppBean>();
	private AppsScannerListener scannerListener;
	private SocialAppsDB_Handler dbHandler;
	/**
	 * When true, scanService finishes right after the app scan and the permissions flow never
	 * starts.
	 */
	private boolean skipPermissions;

	/**
	 * Filled by mapApps from the database rows in startPermissionsFlow and never cleared, so a
	 * later flow overwrites entries by app id; checkMissingApps and getApp resolve ids through it.
	 */
	private HashMap<String, SocialAppBean> appIdToApp = new HashMap<String, SocialAppBean>();

	public ServiceScanner(BaseApplication application,
			SocialService serviceToScan) {
		super();
		this.application = application;
		this.serviceToScan = serviceToScan;
		// getManager reads the application field, so these lookups must stay after the assignment
		// above.
		this.servicesManager = getManager(SocialNetworksManager.class);
		this.scriptsManager = getManager(ScriptExecutionManager.class);
		this.serverApi = getManager(UserManager.class);
		
	}

	public void setSkipPermissions(boolean skipPermissions) {
		this.skipPermissions = skipPermissions;
	}

	protected abstract void fetchAppsPermissions(SocialAppBean[] appsToFetch,
			AppsPermissionsListener listener);

	protected abstract void scanApps(AppsScannerListener listener);

	/**
	 * Permissions are only processed for Android services or services with a permissions scanner
	 * script URL; otherwise the scan completes straight away.
	 */
	public final void scanService() {
		scanApps(new AppsScannerListener() {
			// Set on error so a later onCompleted from the same scan neither starts the
			// permissions flow nor reports completion a second time.
			boolean error;

			@Override
			public void onError(Exception e) {
				ServiceScanner.this.onError(e);
				error = true;
			}

			@Override
			public void onCompleted() {
				if (!error) {

					if (skipPermissions) {
						onScanCompleted();
					} else {
						// are we running script for permissions
						if (serviceToScan.isAndroidService()
								|| serviceToScan
										.getPermissionsScannerScriptUrl() != null) {
							startPermissionsFlow();
						} else {
							onScanCompleted();
						}
					}
				}
			}
		});

	}

	/**
	 * Works from the stored apps, not from the scan results. An app is selected when it has no
	 * permissions, its permissions cache is no longer valid, or it has been updated; for example,
	 * three stored apps with null permissions, a valid cache and an update flag yield the first
	 * and third.
	 */
	protected final void startPermissionsFlow() {
		SocialAppBean[] foundApps = getDbHandler().getAppsByService(
				serviceToScan.getKey());

		mapApps(foundApps);
		ArrayList<SocialAppBean> missingPermissions = new ArrayList<SocialAppBean>();
		// check for permissions existence/age
		for (SocialAppBean app : foundApps) {
			if (app.getPermissions() == null
					|| !app.isPermissionsCacheValid() || app.hasUpdated()) {
				missingPermissions.add(app);
			}
		}

		final SocialAppBean[] appsWithoutPermissions = missingPermissions
				.toArray(new SocialAppBean[missingPermissions.size()]);

		// scan for perms
		if (appsWithoutPermissions.length == 0) {
			onScanCompleted();
		} else {

			// Missing apps are uploaded first, so the server already has their permissions when
			// getAppsPermissions asks for them afterward.
			checkMissingApps(appsWithoutPermissions, new AppsScannerListener() {

				@Override
				public void onError(Exception e) {
					ServiceScanner.this.onError(e);

				}

				@Override
				public void onCompleted() {
					getAppsPermissions(appsWithoutPermissions,
							new AppsScannerListener() {

								@Override
								public void onError(Exception e) {
									ServiceScanner.this.onError(e);

								}

								@Override
								public void onCompleted() {
									onScanCompleted();

								}
							});

				}
			});

		}
	}

	/**
	 * The server answers with the ids it does not know; these are turned back into beans through
	 * appIdToApp, updated apps are appended, and the subclass fetches their permissions for
	 * upload.
	 */
	private final void checkMissingApps(
			final SocialAppBean[] appsWithoutPermissions,
			final AppsScannerListener listener) {
		MissingAppsResponseListener missingAppsListener = new MissingAppsResponseListener() {

			@Override
			public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
				listener.onError(e);
			}

			@Override
			protected void processServerResponseOk(MissingAppsResponseListener.MissingAppsBean bean) {
				ArrayList<SocialAppBean> appsToUpdate = new ArrayList<SocialAppBean>();
				String[] missinsApps = bean.getMissinsApps();
				// With no missing ids the method completes here, so updated apps are only
				// re-uploaded when at least one app is missing.
				if (missinsApps.length == 0) {
					listener.onCompleted();
				} else {
					// add missing apps to update
					for (String appId : missinsApps) {
						appsToUpdate.add(appIdToApp.get(appId));
					}

					// add refreshed apps to update
					for (SocialAppBean app : appsWithoutPermissions) {
						if (app.hasUpdated()
								&& !appsToUpdate.contains(app)) {
							appsToUpdate.add(app);
						}
					}

					final SocialAppBean[] appsArray = appsToUpdate
							.toArray(new SocialAppBean[appsToUpdate.size()]);
					fetchAppsPermissions(appsArray,
							new AppsPermissionsListener() {

								@Override
								public void onError(Exception e) {
									listener.onError(e);

								}

								@Override
								public void onCompleted(
										AppToUpdate[] appsWithPermissions) {
									// An empty fetch result skips the upload and completes at
									// once.
									if (appsWithPermissions.length == 0) {
										listener.onCompleted();
									} else {
										updateApps(appsWithPermissions, listener);
									}

								}
							});
				}
			}
		};

		// Completes without a server call when given no apps.
		if (appsWithoutPermissions.length == 0) {
			listener.onCompleted();
		} else {
			getManager(UserManager.class).getMissingApps(missingAppsListener,
					serviceToScan.getKey(), appsWithoutPermissions);
		}
	}

	/**
	 * Uploads the fetched permissions; the response body is ignored, and only success or failure
	 * reaches the listener.
	 */
	private final void updateApps(final AppToUpdate[] appsWithPermissions,
			final AppsScannerListener listener) {
		ServerResponseListener updatedAppsListener = new ServerResponseListener() {

			@Override
			public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
				listener.onError(e);

			}

			@Override
			protected void processServerResponseOk(ServerResponseListener.GeneralResponseBean bean) {
				listener.onCompleted();

			}
		};

		getManager(UserManager.class).updateAppPermissions(
				updatedAppsListener, appsWithPermissions);
	}

	private void getAppsPermissions(
			final SocialAppBean[] appsWithoutPermissions,
			final AppsScannerListener listener) {
		PermissionsResponseListener permissionsListener = new PermissionsResponseListener() {

			@Override
			public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
				listener.onError(e);
			}

			@Override
			protected void processServerResponseOk(PermissionsResponseListener.PermissionsBean bean) {
				// New permissions are looked up by app id and may be null for an app; such an app
				// gets null stored as its permissions.
				for (SocialAppBean app : appsWithoutPermissions) {
					SocialAppBean.AppPermissions newPermissions = bean
							.getPermissionsForAppId(app.getAppId());
					SocialAppBean.AppPermissions oldPermissions = app.getPermissions();
					// Apps seen for the first time have no old permissions, so they raise no
					// change alert.
					if (oldPermissions != null && newPermissions != null) {
						String[] groupDeltas = compare(oldPermissions,
								newPermissions);
						if (groupDeltas.length > 0) {
						    // The diff has already rewritten gained entries inside the group
						    // arrays that were gathered from newPermissions, so those marked
						    // entries are what gets stored below.
						    app.setScanTimestamp();
							onPermissionsChanges(app, groupDeltas);
						}

					}
					// A server answer with no permissions takes the app out of the new-app list
					// and sets its state to App.
					if (newPermissions != null && !newPermissions.hasPermissions()){
					    removeNewAppIfDetected(app);
					    app.setState(SocialAppBean.AlertState.App);
					}
					app.setUpdateFlag(false);
					app.setPermissions(newPermissions);
					
				}
				// All apps are written in one batch, after the loop, before completion is
				// reported.
				getDbHandler().updatePermissions(appsWithoutPermissions);

				listener.onCompleted();

			}

		};
		getManager(UserManager.class).getAppsPermissions(permissionsListener,
				serviceToScan.getKey(), appsWithoutPermissions);
	}

	/**
	 * Posts a permissions-delta notification for the app and then sets its state to Alert;
	 * subclasses may override this.
	 */
	protected void onPermissionsChanges(SocialAppBean app, String[] groupDeltas) {
		PermissionsUpdateNotification notificationProcessor = getManager(
				MyNotificationManager.class).getNotificationProcessor(
				PermissionsUpdateNotification.class);
		notificationProcessor.postNotification(new PermissionsUpdateNotification.PermissionsDelta(app, groupDeltas));
		app.setState(SocialAppBean.AlertState.Alert);

	}

	protected final SocialAppBean getApp(String appId) {
		return appIdToApp.get(appId);
	}

	/**
	 * Keyed by app id; when ids repeat, the last bean wins.
	 */
	private final void mapApps(SocialAppBean[] foundApps) {
		for (SocialAppBean socialAppBean : foundApps) {
			appIdToApp.put(socialAppBean.getAppId(), socialAppBean);

		}

	}

	public final void setListener(AppsScannerListener scannerListener) {
		this.scannerListener = scannerListener;
	}

	/**
	 * Created lazily on first use and reused for the rest of this scanner's life.
	 */
	protected final SocialAppsDB_Handler getDbHandler() {
		if (dbHandler == null) {
			dbHandler = getManager(DB_Manager.class)
					.getSocialAppAlertDB_Handler();
		}
		return dbHandler;
	}

	@Override
	public void sendView(String viewName) {
		application.sendView(viewName);

	}

	@Override
	public void sendEvent(String category, String action, String label,
			long value) {
		application.sendEvent(category, action, label, value);

	}

	@Override
	public void sendException(String descroption, Throwable t, boolean fatal) {
		application.sendException(descroption, t, fatal);

	}

	@Override
	public <Type extends BaseManager> Type getManager(Class<Type> managerType) {
		return application.getManager(managerType);
	}

	/**
	 * One upload record: id joins app id and version code, so app "com.x.app" at version 12 gives
	 * "com.x.app:12"; icon and lastLogin are always empty and crawl stays true.
	 */
	public static class AppToUpdate {
		String icon = "";
		String id;
		String lastLogin = "";
		String name;
		String source;
		boolean crawl = true;
		Permissions permissions;

		public AppToUpdate(SocialAppBean bean, String[] permissions) {
			super();
			id = bean.getAppId() + ":" + bean.getVersionCode();
			icon = "";
			name = bean.getAppName();
			lastLogin = "";
			source = bean.getServiceKey();
			this.permissions = new Permissions();
			this.permissions.Basic = permissions;
		}

		/**
		 * Holds only the Basic list; the constructor replaces its empty default with the array it
		 * is given.
		 */
		class Permissions {
			String[] Basic = new String[0];
		}

	}

	public interface AppsPermissionsListener {
		void onError(Exception e);

		void onCompleted(AppToUpdate[] appsWithPermissions);
	}

	public interface AppsScannerListener {
		void onError(Exception e);

		void onCompleted();
	}

	/**
	 * Logs, passes the error to the listener if one is set, and still marks the scan as done in
	 * the script manager.
	 */
	private final void onError(Exception e) {
		logWarning("Error in " + serviceToScan.getKey() + " BG SCAN", e);
		if (scannerListener != null) {
			scannerListener.onError(e);
		}
		scriptsManager.scanCompleted(serviceToScan);
	}

	private final void onScanCompleted() {
		logInfo("Completed " + serviceToScan.getKey() + " BG SCAN");
		if (scannerListener != null) {
			scannerListener.onCompleted();
		}
		// Only on a service's first completed scan is the apps cache refreshed and the first keep
		// sent; this check runs before the services manager is told the scan completed.
		if (!serviceToScan.hasScanned()) {
			// we completed first parse so refresh cache
			getManager(SocialAppsCache.class).refreshCache();

			// send first keep
			getManager(AppsUpdateManager.class).sendFirstKeep(serviceToScan);

		}
		servicesManager.onServiceScanCompleted(serviceToScan);
		servicesManager.saveSocialServicesState();
		scriptsManager.scanCompleted(serviceToScan);

	}

	/**
	 * Finds the stored app by package name; only the first match is passed on, and nothing happens
	 * when there is none.
	 */
	protected void onApplicationUninstalled(String packageRemoved) {
		
		 SocialAppBean[] app =
		 getManager(DB_Manager.class).getSocialAppAlertDB_Handler()
		 .getSocialAppByAppId(packageRemoved);
		 if (app.length > 0) {
			 getManager(AppsUpdateManager.class).onAppUninstalled(app[0]
			 );
		 }

	}

	protected void onNewAppDetected(SocialAppBean appBean) {
		newApps.add(appBean);
		getManager(SocialNetworksManager.class).onNewAppDetected(appBean);
	}

	protected void removeNewAppIfDetected(SocialAppBean appBean) {
		newApps.remove(appBean);

	}

	/**
	 * True only once the service has been scanned and at least one detected app is still listed as
	 * new.
	 */
	public final boolean hasNotifications() {
		return serviceToScan.hasScanned() && newApps.size() > 0;

	}

	/**
	 * Returns the keys of groups that gained entries, taking the union of old and new group keys
	 * and treating an absent group as empty. Old {contacts:[read]} and new {contacts:[read,
	 * write], location:[fine]} give [contacts, location].
	 */
	private String[] compare(SocialAppBean.AppPermissions older, SocialAppBean.AppPermissions newer) {

		// create key map
		Map<String, String[]> oldMap = mapGroups(older.getGroups());
		Map<String, String[]> newMap = mapGroups(newer.getGroups());
		ArrayList<String> groupsKeys = new ArrayList<String>(oldMap.keySet());

		// add new groups keys
		for (String key : newMap.keySet()) {
			if (!groupsKeys.contains(key)) {
				groupsKeys.add(key);
			}
		}

		ArrayList<String> gainedAccess = new ArrayList<String>();
		for (String key : groupsKeys) {
			String[] oldGroup = oldMap.get(key);
			String[] newGroup = newMap.get(key);
			oldGroup = (oldGroup == null) ? new String[0] : oldGroup;
			newGroup = (newGroup == null) ? new String[0] : newGroup;
			if (compare(oldGroup, newGroup)) {
				gainedAccess.add(key);
			}

		}

		return gainedAccess.toArray(new String[gainedAccess.size()]);
	}

	/**
	 * Compare two groups and get true if there are some new; new entries
	 * are marked in place in the new group.
	 */
	private boolean compare(String[] oldGroup, String[] newGroup) {
		boolean accessGained = false;
		for (int i = 0; i < newGroup.length; i++) {
			boolean newAccess = true;
			for (int j = 0; j < oldGroup.length; j++) {
				// Matching is by substring: an old entry that contains the new one counts as
				// existing, so old "read_write" hides new "read".
				if (oldGroup[j].contains(newGroup[i])) {
					newAccess = false;
					break;
				}
			}
			if (newAccess) {
				// The gained entry is replaced in place with a bold "(!NEW!)" marker around it,
				// and the marker stays in the array.
				newGroup[i] = "<b>" + "(!NEW!)" + newGroup[i] + "</b>";
				accessGained = true;
			}
		}
		return accessGained;
	}

	/**
	 * Maps group key to its permission array; when a key repeats, the later group wins.
	 */
	private Map<String, String[]> mapGroups(SocialAppBean.AppPermissionsGroup[] groups) {
		HashMap<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < groups.length; i++) {
			map.put(groups[i].getKey(), groups[i].getPermissions());

		}
		return map;
	}

}
