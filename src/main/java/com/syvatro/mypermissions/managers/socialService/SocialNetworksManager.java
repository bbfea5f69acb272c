/*
 * Keeps the registry of online services, their saved per-service state and the server's permission
 * groups with icons. chechForNewScripts drives loading: it asks the server for the current scripts
 * version, downloads and caches the services list when the server's is newer, and otherwise reads
 * the cached copy. Either path registers each service through addSocialService, which attaches its
 * saved state. A load state guarded by the pending-listener queue makes callers arriving mid-load
 * wait for the same outcome. State changes are written back to preferences by
 * saveSocialServicesState, and icon and alert events go out to the registered listeners.
 */
package com.syvatro.mypermissions.managers.socialService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.consts.ActionState;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.PreferencesManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.notifications.GCM_NotificationProcessor;
import com.syvatro.mypermissions.managers.notifications.LoginExpiredNotification;
import com.syvatro.mypermissions.managers.notifications.MultiRevokeFlowCompletedNotification;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NativeScanFeatureNotification;
import com.syvatro.mypermissions.managers.notifications.NewSocialAppAlertNotification;
import com.syvatro.mypermissions.managers.notifications.PermissionsUpdateNotification;
import com.syvatro.mypermissions.managers.notifications.RateUsNotification;
import com.syvatro.mypermissions.managers.notifications.WeeklyDigestNotification;
import com.syvatro.mypermissions.managers.scriptExecuter.LastUsedAppsScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.RevokeApplicationScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.serverApi.PermissionsGroupsResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * init must run before any method that touches preferencesManager, scriptExecutionManager or
 * allSocialServicesPersistentData, because init is where all three are set.
 */
public final class SocialNetworksManager extends
		BaseManager {

	public static final String ExtraKey_NotificationType = "ExtraKey_NotificationType";

	/**
	 * Called from fetchSocialAppIcon after a 200 response, with the app whose icon has just been
	 * set, which may be a null bitmap if decoding failed.
	 */
	public interface SocialAppIconListener {
		public void onIconReceived(SocialAppBean icon);
	}

	/**
	 * Fired by dispatchNewSocialAlert; it carries no data, so listeners read whatever state they
	 * need themselves.
	 */
	public interface SocialAppAlertListener {
		public void onNewSocialAppAlert();
	}

	/**
	 * Both dispatch methods copy these lists to an array before calling out, so a listener that
	 * adds or removes itself during a callback does not change the loop in progress.
	 */
	private final Vector<SocialAppIconListener> socialAppIconListeners = new Vector<SocialAppIconListener>();
	private final Vector<SocialAppAlertListener> socialAppAlertListeners = new Vector<SocialAppAlertListener>();

	private MyPreferencesManager preferencesManager;
	private ScriptExecutionManager scriptExecutionManager;

	/**
	 * The Vector keeps registration order, with the Android service first, while the map indexes
	 * the same services by key; a duplicate key replaces the map entry but leaves both in the
	 * Vector.
	 */
	private final Vector<SocialService> ordianlSocialServices = new Vector<SocialService>();
	private final HashMap<String, SocialService> socialNetworks = new HashMap<String, SocialService>();
	/**
	 * Filled by appendGroup as group icons become available, and read through getPermissionsGroup.
	 */
	private final HashMap<String, PermissionsGroupServer> permissionsGroup = new HashMap<String, PermissionsGroupServer>();
	/**
	 * Passive means nothing is loaded or the last load failed. Loaded makes chechForNewScripts
	 * answer at once, and Loading makes it wait for the running load, without another request.
	 */
	private ActionState hasDataLoaded = ActionState.Passive;
	/**
	 * Also used as the lock for switching hasDataLoaded into and out of Loading.
	 */
	private final Vector<SocialNetworkLoadingListener> pendingLoadingListeners = new Vector<SocialNetworkLoadingListener>();

	private SocialNetworksManager() {}

	public void addSocialIconListener(SocialAppIconListener listener) {
		socialAppIconListeners.add(listener);
	}

	public void removeSocialIconListener(SocialAppIconListener listener) {
		socialAppIconListeners.remove(listener);
	}

	public final void addAlertsListener(SocialAppAlertListener listener) {
		socialAppAlertListeners.add(listener);
	}

	public final void removeAlertsListener(SocialAppAlertListener listener) {
		socialAppAlertListeners.remove(listener);
	}

	/**
	 * Relative paths handed to HttpManager: the update path returns the scripts version, the other
	 * returns the full services list.
	 */
	private static final String ServicesServerUrl = "api/v1/scan/services";
	private static final String ServicesUpdateServerUrl = "api/v1/scan/services/update";
	/**
	 * Name of the raw services JSON in the ScriptsCache folder; fetchServicesListFromServer writes
	 * it and loadAllSocialNetworks reads it.
	 */
	private static final String SocialNetowrksFileName = "Social Networks.js";

	/**
	 * Set by onNewAppDetected for already-scanned services; only flagServicesHaveChanged(false)
	 * clears it.
	 */
	private boolean servicesHasChanged;

	/**
	 * The app's service key must already be registered, as the result of getService is used
	 * without a check. Apps from a service that has never been scanned are stored quietly as plain
	 * apps. Apps from a scanned service get a scan timestamp, raise the changed flag and make the
	 * service record a new alert.
	 */
	public void onNewAppDetected(SocialAppBean app) {
		SocialService service = this.getService(app.getServiceKey());

		app.setInstalledTimestamp(-1);
		if (service.hasScanned())
			app.setScanTimestamp();
		this.addScannedAppToDB(app);

		if (service.hasScanned()) {
			this.flagServicesHaveChanged(true);
			service.onNewAlertsReceived();
		}
	}

	/**
	 * The stored state depends on whether the service was scanned before: a first scan stores the
	 * app as App, and a later scan stores it as Notification, so only apps that appear after a
	 * scan count as alerts.
	 */
	public void addScannedAppToDB(SocialAppBean app) {
		final SocialService service = this.getService(app.getServiceKey());

		if (service.hasScanned()) {
			app.setState(SocialAppBean.AlertState.Notification);
		} else {
			app.setState(SocialAppBean.AlertState.App);
		}

		this.getManager(DB_Manager.class).addSocialApp(app);
	}

	public final void dispatchNewSocialAlert() {
		final SocialAppAlertListener[] listeners = this.socialAppAlertListeners
				.toArray(new SocialAppAlertListener[this.socialAppAlertListeners
						.size()]);
		for (final SocialAppAlertListener listener : listeners) {
			listener.onNewSocialAppAlert();
		}
	}

	private void dispatchIconsReceived(SocialAppBean app) {
		final SocialAppIconListener[] listeners = this.socialAppIconListeners
				.toArray(new SocialAppIconListener[this.socialAppIconListeners
						.size()]);
		for (final SocialAppIconListener listener : listeners) {
			listener.onIconReceived(app);
		}
	}

	/**
	 * Restores the saved per-service state and registers the notification processors; each call
	 * adds all eight processors again.
	 */
	@Override
	public final void init() {
		preferencesManager = getManager(MyPreferencesManager.class);
		String socialServicesPersistentDataAsString = preferencesManager
				.getSocialServicesPersistentData();
		// Gson returns null for a null or empty string, which happens when nothing has been saved
		// yet.
		allSocialServicesPersistentData = gson.fromJson(
				socialServicesPersistentDataAsString,
				AllSocialServicesPersistentData.class);

		// The key map is transient and Gson leaves it empty, so mapData rebuilds it from the
		// deserialized array.
		if (allSocialServicesPersistentData == null)
			allSocialServicesPersistentData = new AllSocialServicesPersistentData();
		else
			allSocialServicesPersistentData.mapData();

		MyNotificationManager notificationManager = getManager(MyNotificationManager.class);
		notificationManager
				.addNotificationProcessor(new WeeklyDigestNotification());
		notificationManager
				.addNotificationProcessor(new NativeScanFeatureNotification());
		notificationManager
				.addNotificationProcessor(new GCM_NotificationProcessor());
		notificationManager
				.addNotificationProcessor(new PermissionsUpdateNotification());
		notificationManager
				.addNotificationProcessor(new MultiRevokeFlowCompletedNotification());
		notificationManager
				.addNotificationProcessor(new NewSocialAppAlertNotification());
		notificationManager
				.addNotificationProcessor(new RateUsNotification());
		notificationManager
				.addNotificationProcessor(new LoginExpiredNotification());

		scriptExecutionManager = getManager(ScriptExecutionManager.class);
	}

	/**
	 * Script cache files are deleted first because the loop needs the service list, which is
	 * cleared last. Resetting to Passive makes the next chechForNewScripts load everything again
	 * from scratch.
	 */
	public void clearCache() {
		for (SocialService service : ordianlSocialServices)
			for (ScriptType type : ScriptType.values()) {
				preferencesManager.deleteCacheFile(type
						.getScriptFileName(service));
			}
		socialAppAlertListeners.clear();
		socialAppIconListeners.clear();
		allSocialServicesPersistentData.clearCache();
		this.hasDataLoaded = ActionState.Passive;
		socialNetworks.clear();
		permissionsGroup.clear();
		ordianlSocialServices.clear();
	}

	/**
	 * Setting the stored scripts version to 0 makes the next check see any positive server version
	 * as newer. For example, server version 7 against 0 leads to a fresh download.
	 */
	@Override
	protected void onApplicationUpgraded() {
		this.preferencesManager
				.setScriptsVersion(0);

		// Only an upgrade that crosses from version code 23 or lower to 24 or higher clears the
		// scanned flag of every saved service state.
		if (application.getSavedVersionCode() <= 23
				&& application.getVersionCode() >= 24) {
			allSocialServicesPersistentData.clearServices();
		}

	}

	/**
	 * Clears the scanned flags and also drops the Scripts preferences.
	 */
	public final void clearServicesState() {
		allSocialServicesPersistentData.clearServices();
		deleteOldAppIds();
	}

	/**
	 * Callers that arrive while a load is already in progress are told of its outcome once it
	 * finishes. A failed load resets the state to Passive so the next call retries.
	 */
	public final void chechForNewScripts(
			final SocialNetworkLoadingListener listener) {
		// The check and the enqueue happen under the same lock that drainPendingListeners uses, so
		// a waiter is either queued before the drain or sees the state the drain set.
		synchronized (pendingLoadingListeners) {
			if (hasDataLoaded == ActionState.Loading) {
				pendingLoadingListeners.add(listener);
				return;
			}
		}
		// At this point the state is Passive or Loaded; Loaded answers at once with no network
		// call.
		if (hasDataLoaded != ActionState.Passive)
			listener.onSocialNetworksLoadingCompleted();
		else {
			// Set before any request goes out, so later callers queue instead of starting a second
			// load.
			hasDataLoaded = ActionState.Loading;
			// Wraps the caller's listener so the first caller and every queued caller are told the
			// same outcome.
			final SocialNetworkLoadingListener scriptsLoadingListener = new SocialNetworkLoadingListener() {

				@Override
				public void onSocialNetworksLoadingCompleted() {
					// Script execution is enabled before anyone is told, so a listener can run
					// scripts from inside its callback.
					scriptExecutionManager.enableScriptExecutions();
					listener.onSocialNetworksLoadingCompleted();

					for (SocialNetworkLoadingListener pending : drainPendingListeners(ActionState.Loaded))
						pending.onSocialNetworksLoadingCompleted();

				}

				@Override
				public void onErrorLoadingScripts(Exception e) {
					// Drained before the first notification, so a listener that calls
					// chechForNewScripts again sees Passive and starts a new load rather than
					// joining the list being emptied.
					SocialNetworkLoadingListener[] pendingListeners = drainPendingListeners(ActionState.Passive);

					listener.onErrorLoadingScripts(e);
					for (SocialNetworkLoadingListener pending : pendingListeners)
						pending.onErrorLoadingScripts(e);
				}
			};

			logInfo("+---+ Checking for new scripts on server");
			final HttpManager.HttpRequest checkForNewScripts = new HttpManager.HttpRequest();
			checkForNewScripts.setUrl(ServicesUpdateServerUrl);
			checkForNewScripts.setMethod("GET");

			// The response is handled in the queue's callback; a non-200 status is thrown as
			// IOException to the queue's caller.
			getManager(HttpManager.class).addRequestToSyncQueue(
					checkForNewScripts, new HttpManager.HttpResponseListener() {

						@Override
						public void onRequestCompleted(
								final HttpManager.HttpRequest request) throws IOException {
							if (request.getResponseCode() != HttpURLConnection.HTTP_OK)
								throw new IOException("Bad Response code: "
										+ request.getResponseCode());

							final String scriptUpdateDetails = request
									.getResponseStreamAsString();

							AppUpdateResponse data;
							try {
								// A malformed body is reported and ends the load with an error.
								data = gson.fromJson(scriptUpdateDetails,
										AppUpdateResponse.class);
							} catch (JsonSyntaxException e) {
								sendException(
										"requesting " + request.getUrl(), e,
										false);
								logError("Error", e);
								scriptsLoadingListener
										.onErrorLoadingScripts(e);
								return;
							}

							resolvePermisisonsGroups();
							// Compares the stored scripts version with the server's. For example,
							// stored 5 and server 6 downloads the new list, while stored 6 and
							// server 6 loads the cached file and then the other cache items.
							if (preferencesManager.getScriptsVersion() < data.data) {
								logInfo("+---+ new Scripts version on server... ("
										+ preferencesManager.getScriptsVersion()
										+ " ==> "
										+ data.data
										+ ")");
								// Runs on this callback's thread; an IOException it throws leaves
								// this method the same way as the status check above.
								fetchServicesListFromServer(data.data,
										scriptsLoadingListener);
							} else {
								loadAllSocialNetworks(scriptsLoadingListener);
								getManager(CacheManager.class).loadCacheItems();
							}

						}

						// Network failure falls back to the cached file, so the app still loads
						// offline; with no cached file, loadAllSocialNetworks reports the error.
						@Override
						public void onOperationFailed(HttpManager.HttpRequest request,
								Exception e) {
							logError(
									"!!!!! Error checking for new scripts on server",
									e);
							loadAllSocialNetworks(scriptsLoadingListener);
						}

					});
		}

	}

	/**
	 * Reads the cached services list, registers the Android service and then each server service
	 * in array order, resolves permission groups and reports completion. If the file cannot be
	 * read, it reports an error and registers nothing.
	 */
	private void loadAllSocialNetworks(SocialNetworkLoadingListener listener) {
		logInfo("+--+ Loading Social-Network list from backup files...");

		String socialNetworksData;
		try {
			socialNetworksData = getManager(CacheManager.class)
					.loadCacheableItemAsString(CacheManager.CacheFolder.ScriptsCache,
							SocialNetowrksFileName);
			logInfo("+--+ Loaded Social-Network list from backup files.");
		} catch (IOException e1) {
			logError(
					"Error fetching and loading scripts... application cannot operate this way, and must be closed",
					e1);
			listener.onErrorLoadingScripts(e1);
			return;
		}

		final AllSocialServicesWrapper data = constructSocialNetworkData(socialNetworksData);

		// Registered first, so it sits at index 0 of getAllSocialServices.
		addSocialService(new AndroidSocialService(application));

		for (SocialServiceBean serviceData : data.data) {
			addSocialService(new SocialService(serviceData));
		}

		resolvePermisisonsGroups();

		listener.onSocialNetworksLoadingCompleted();
	}

	/**
	 * Clears every cached item once the download has been parsed, so a failed request leaves the
	 * old services file for the offline fallback.
	 */
	private void fetchServicesListFromServer(int newScriptsVersion,
			SocialNetworkLoadingListener listener) throws IOException {

		final HttpManager.HttpRequest fetchSocialNetworks = new HttpManager.HttpRequest();
		fetchSocialNetworks.setUrl(ServicesServerUrl);

		fetchSocialNetworks.setMethod("GET");

		logInfo("+---+ Fetching Online-Serivces list from server....");
		// The response is read right after this call, so the request is carried out before
		// executeRequest returns.
		getManager(HttpManager.class).executeRequest(fetchSocialNetworks);

		// Throwing here, before the cache is cleared, keeps the previous services file and the
		// previous stored version.
		if (fetchSocialNetworks.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Bad Response code: "
					+ fetchSocialNetworks.getResponseCode());
		}

		final String socialNetworksData = fetchSocialNetworks
				.getResponseStreamAsString();

		AllSocialServicesWrapper data = constructSocialNetworkData(socialNetworksData);
		getManager(CacheManager.class).clearCache();
		// These raw bytes are what loadAllSocialNetworks parses on later starts.
		getManager(CacheManager.class).saveCacheFile(
				CacheManager.CacheFolder.ScriptsCache, SocialNetowrksFileName,
				socialNetworksData.getBytes());

		addSocialService(new AndroidSocialService(application));

		for (SocialServiceBean serviceData : data.data) {
			addSocialService(new SocialService(serviceData));
		}

		// Uses the same version-code bounds as onApplicationUpgraded, here dropping the Scripts
		// preferences after a successful download.
		if (application.getSavedVersionCode() <= 23
				&& application.getVersionCode() >= 24) {
			deleteOldAppIds();
		}

		// The version is stored only after the list is saved and registered, so a failure earlier
		// leaves the old version and the next check tries again.
		preferencesManager.setScriptsVersion(newScriptsVersion);
		preferencesManager.setApplicationVersionCode(application
				.getVersionCode());

		listener.onSocialNetworksLoadingCompleted();

		logInfo("Fetched Online-Serivces list from server.");
	}

	private void deleteOldAppIds() {
		preferencesManager.dropPreferences(MyPreferencesManager.PreferencesType.Scripts);
	}

	/**
	 * Sets the load state and takes the waiting listeners in one step, so a caller that finds the
	 * load running is either taken here or sees the new state.
	 */
	private SocialNetworkLoadingListener[] drainPendingListeners(ActionState newState) {
		synchronized (pendingLoadingListeners) {
			hasDataLoaded = newState;
			SocialNetworkLoadingListener[] listeners = pendingLoadingListeners
					.toArray(new SocialNetworkLoadingListener[pendingLoadingListeners.size()]);
			pendingLoadingListeners.clear();
			return listeners;
		}
	}

	/**
	 * Gson returns null for null or empty input.
	 */
	private AllSocialServicesWrapper constructSocialNetworkData(
			final String socialNetworksData) {
		AllSocialServicesWrapper data = gson.fromJson(socialNetworksData,
				AllSocialServicesWrapper.class);
		return data;
	}

	/**
	 * Hands the service the state object held in the saved-state map, creating one the first time
	 * a key is seen, then builds its icons and indexes it both by order and by key.
	 */
	protected void addSocialService(SocialService networks) {
		SocialServiceState data = allSocialServicesPersistentData
				.getDataForService(networks.getKey());
		networks.setServiceState(data);

		networks.createIcons();
		this.ordianlSocialServices.add(networks);
		socialNetworks.put(networks.getKey(), networks);
	}

	/**
	 * Only the key map loses the service: getService returns null for it afterwards, yet
	 * getAllSocialServices still lists it.
	 */
	public final void removeSocialNetwork(SocialService network) {
		socialNetworks.remove(network.getKey());
	}

	public SocialService getService(String socialNetworkKey) {
		return socialNetworks.get(socialNetworkKey);
	}

	public final SocialService[] getAllSocialServices() {
		return (ordianlSocialServices.toArray(new SocialService[this.ordianlSocialServices
				.size()]));
	}

	public final void revokeSocialApp(final SocialAppBean app,
			final RevokeApplicationScriptExecuter.RevokeApplicationExecutionListener listener) {
		scriptExecutionManager.executeRevokeScript(app, listener);
	}

	public final void scanLastUsed(final SocialService service,
			final LastUsedAppsScriptExecuter.LastUsedAppsScriptExecutionListener listener) {
		scriptExecutionManager.executeLastUsedScript(service, listener);
	}

	/**
	 * With no icon URL, the path is built from the service display name and the encoded app id;
	 * for example, display name X and app id "a b" give /i/X/a%20b. The loading flag is set before
	 * queuing and cleared in both callbacks.
	 */
	public final void fetchSocialAppIcon(final SocialAppBean app) {
		String imageUrl = app.getAppIconUrl();
		if (imageUrl == null || imageUrl.trim().length() == 0) {
			imageUrl = "/i/" + getService(app.getServiceKey()).getDisplayName()
                    + "/" + Uri.encode(app.getAppId());
		}
		app.setLoadingIcon(true);

		final HttpManager.HttpRequest getAppIconRequest = new HttpManager.HttpRequest();
		getAppIconRequest.setMethod("GET");
		getAppIconRequest.setUrl(imageUrl);

		getManager(HttpManager.class).addRequestToSyncQueue(getAppIconRequest,
				new HttpManager.HttpResponseListener() {

					@Override
					public void onRequestCompleted(
							final HttpManager.HttpRequest imageRequest) {
						app.setLoadingIcon(false);
						// A non-200 status goes through onOperationFailed so it is logged like a
						// network failure.
						if (imageRequest.getResponseCode() != HttpURLConnection.HTTP_OK) {
							onOperationFailed(imageRequest, new IOException(
									"Failure response code: "
											+ imageRequest.getResponseCode()));
						} else {
							final InputStream is = imageRequest
									.getResponseStream();
							// BitmapFactory returns null for data it cannot decode; that null is
							// stored and listeners are still notified.
							final Bitmap bitmap = BitmapFactory.decodeStream(is);
							app.setAppIcon(bitmap);

							dispatchIconsReceived(app);
						}
					}

					@Override
					public void onOperationFailed(final HttpManager.HttpRequest request,
							final Exception e) {
						app.setLoadingIcon(false);
						logError(
								"Error fetching scial app icon: "
										+ app.getAppName(), e);
					}
				});
	}

	/**
	 * Collects services for which hasSigned is true, ordered by last alert time with the newest
	 * first. Each service is inserted after every entry whose time is greater or equal, so ties
	 * keep registration order. For example, times 5, 9, 5 give 9, the first 5, then the second 5.
	 */
	public final SocialService[] getUserServices() {
		Vector<SocialService> selectedService = new Vector<SocialService>();
		for (int i = 0; i < ordianlSocialServices.size(); ++i) {
			SocialService service = ordianlSocialServices.get(i);
			if (!service.hasSigned())
				continue;

			// keep the list ordered by last alert time, newest first
			int j;
			for (j = 0; j < selectedService.size()
					&& (service.getLastAlertReceivedTime() <= selectedService
							.get(j).getLastAlertReceivedTime()); ++j) {

			}
			selectedService.insertElementAt(service, j);
		}

		return selectedService.toArray(new SocialService[selectedService.size()]);
	}

    /**
     * Filters by isSignedIn rather than hasSigned, and keeps plain registration order.
     */
    public SocialService[] getUserSignedServices() {
        Vector<SocialService> signedServices = new Vector<SocialService>();
        for (int i=0; i< ordianlSocialServices.size(); ++i) {
            SocialService service = ordianlSocialServices.get(i);
            if (service.isSignedIn())
                signedServices.add(service);
        }
        return signedServices.toArray(new SocialService[signedServices.size()]);
    }


    public final void onServiceScanCompleted(final SocialService serviceToScan) {
		serviceToScan.scanned();
	}

	/**
	 * Saves service state on a crash so changes made since the last save are kept.
	 */
	@Override
	protected void onApplicationCrashed(Throwable ex) {
		super.onApplicationCrashed(ex);
		saveSocialServicesState();
	}

	/**
	 * prepareForSaving rebuilds the array from the map, so states created through
	 * getDataForService since init are written too; the array order follows HashMap iteration.
	 */
	public final void saveSocialServicesState() {
		allSocialServicesPersistentData.prepareForSaving();
		String allSocialServicesPersistentDataAsString = gson
				.toJson(allSocialServicesPersistentData);

		preferencesManager
				.setSocialServicesPersistentData(allSocialServicesPersistentDataAsString);
	}

	/**
	 * The free count is touched only when positive: a count of 2 calls freeServiceUsed, while 0
	 * leaves it alone. The new signed-in flag is saved at once.
	 */
	public final void loggedIntoService(SocialService service) {
		int freeServicesCount = preferencesManager.getFriendsRegisteredCount();
		if (freeServicesCount > 0)
			preferencesManager.freeServiceUsed(); // subtract from free

		service.setSignedIn(true);

		saveSocialServicesState();
	}

	public void onNotLoggedIntoService(SocialService service) {
		service.setSignedIn(false);
		saveSocialServicesState();
	}

	/**
	 * True only after a successful load; Loading and Passive both give false.
	 */
	public boolean hasLoadedData() {
		return (this.hasDataLoaded == ActionState.Loaded);
	}

	public void disableService(SocialService service) {
		service.setScrapable(false);
		saveSocialServicesState();
	}

	public void onApplicationRevoked(SocialAppBean app) {
		app.setRevoked();
	}

	public void flagServicesHaveChanged(boolean has) {
		servicesHasChanged = has;
	}

	public boolean hasServicesChanged() {
		return servicesHasChanged;
	}

	/**
	 * List difference, using SocialService equality. For example, original [A, B] against current
	 * [B, C] gives removed [A]; getAddedServices gives [C].
	 */
	public ArrayList<SocialService> getRemovedServices(
			List<SocialService> originalSelectedServicesList) {
		List<SocialService> userSelectedServices = Arrays
				.asList(getUserServices());
		ArrayList<SocialService> removedServices = new ArrayList<SocialService>();

		removedServices.addAll(originalSelectedServicesList);
		removedServices.removeAll(userSelectedServices);

		return removedServices;
	}

	public ArrayList<SocialService> getAddedServices(
			List<SocialService> originalSelectedServicesList) {
		List<SocialService> userSelectedServices = Arrays
				.asList(getUserServices());
		ArrayList<SocialService> addedServices = new ArrayList<SocialService>();

		addedServices.addAll(userSelectedServices);
		addedServices.removeAll(originalSelectedServicesList);

		return addedServices;
	}

	public void setServiceState(SocialService service, ServiceState newState) {
		service.setState(newState);
		saveSocialServicesState();
	}

	/**
	 * Gson target for the services list; the field name must match the JSON key "data".
	 */
	private static class AllSocialServicesWrapper {
		private SocialServiceBean[] data;
	}

	/**
	 * Passes the cached groups response to UserManager, with a listener that saves each new
	 * response and builds PermissionsGroupServer entries. A group is added at once if both of its
	 * icons are cached. Otherwise a cache listener waits for them, and fetchCacheItems at the end
	 * starts the queued downloads.
	 */
	protected void resolvePermisisonsGroups() {
		PermissionsGroupsResponseListener listener = new PermissionsGroupsResponseListener() {

			@Override
			public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
				logError("Error getting permissions groups", e);
			}

			@Override
			protected void cacheRequest(String fullResponse) {
				// Stored in preferences before the parent handling, so the next call to
				// resolvePermisisonsGroups passes this response as the cached one.
				preferencesManager.setPermissionsGroups(fullResponse);
				super.cacheRequest(fullResponse);
			}

			@Override
			protected void processServerResponseOk(
					final ServerPermissionsGroupsBean response) {
				final CacheManager manager = application
						.getManager(CacheManager.class);
				for (final RawPermissionsGroup appPermissionsGroup : response
						.getPermissionsGroups()) {
					// Each group has a dashboard icon and a filter icon, cached as
					// "<key>-Dashboard.png" and "<key>-Filter.png".
					final CacheManager.CacheableURL toCache1 = new CacheManager.CacheableURL(
							appPermissionsGroup.getDashboardIcon(),
							appPermissionsGroup.getKey() + "-Dashboard.png",
							true);

					final CacheManager.CacheableURL toCache2 = new CacheManager.CacheableURL(
							appPermissionsGroup.getFilterIcon(),
							appPermissionsGroup.getKey() + "-Filter.png", true);

					if (toCache1.isCached() && toCache2.isCached())
						appendGroup(appPermissionsGroup, toCache1, toCache2);
					else {
						manager.addCacheListener(new CacheManager.CacheLoadingListener() {
                            // Counts caching errors among this group's two icons; at two, the
                            // listener removes itself without adding the group.
                            private int failes;

                            @Override
							public void onItemCached(CacheManager.Cacheable item) {
								final CacheManager.CacheableURL cachedItem = (CacheManager.CacheableURL) item;
								if (cachedItem == toCache1
										|| cachedItem == toCache2) {
									// one icon failed and the other arrived, or both are cached
									if (failes == 1
											|| (toCache1.isCached() && toCache2
													.isCached())) {
										appendGroup(appPermissionsGroup,
												toCache1, toCache2);
										manager.removeCacheListener(this);
									}
								}
							}

							@Override
							public void onErrorCachingItem(CacheManager.Cacheable item) {
								final CacheManager.CacheableURL cachedItem = (CacheManager.CacheableURL) item;
								if (cachedItem == toCache1
										|| cachedItem == toCache2) {
									failes++;
									if (failes == 2) {
										manager.removeCacheListener(this);
									}
								}
							}
						});
						manager.addCacheItem(toCache1);
						manager.addCacheItem(toCache2);
					}
				}

				manager.fetchCacheItems();

			}

			// Decodes both icons, either of which may be null, and stores the group by key; a
			// repeated key replaces the earlier group and logs a warning.
			private void appendGroup(RawPermissionsGroup appPermissionsGroup,
					final CacheManager.CacheableURL toCache1, final CacheManager.CacheableURL toCache2) {
				Bitmap bitmapD = decodeIcon(toCache1);
				Bitmap bitmapF = decodeIcon(toCache2);

				final PermissionsGroupServer group = new PermissionsGroupServer(
						appPermissionsGroup, bitmapD, bitmapF);
				if (permissionsGroup.put(group.getKey(), group) != null) {
					logWarning("Already had a permission group with that key... "
							+ group.getKey());
				}
			}

			// The stream is closed in finally even if decoding throws; a missing or unreadable
			// file gives null.
			private Bitmap decodeIcon(final CacheManager.CacheableURL icon) {
				Bitmap bitmap = null;
				try {
					FileInputStream inputStream = new FileInputStream(icon.getAbsoluteFile());
					try {
						bitmap = BitmapFactory.decodeStream(inputStream);
					} finally {
						inputStream.close();
					}
				} catch (IOException e) {
					logError("Error", e);
				}
				return bitmap;
			}
		};

		String cachedResponse = preferencesManager.getPermissionsGroups();
		getManager(UserManager.class).getPermissionsGroups(cachedResponse, listener);
	}

	public final PermissionsGroupServer getPermissionsGroup(String groupKey) {
		return permissionsGroup.get(groupKey);
	}

	public void foundMatchingApp(SocialService service) {
		// One Boolean preference per service, keyed "Has-Installed-App-" plus the service key;
		// hasMatchingAppInstalled reads it with false as default.
		preferencesManager.putValue(new PreferencesManager.PreferenceType<Boolean>("Has-Installed-App-" + service.getKey()), true);
	}

	public boolean hasMatchingAppInstalled(SocialService service) {
		return preferencesManager.getValue(new PreferencesManager.PreferenceType<Boolean>("Has-Installed-App-" + service.getKey()), false);
	}

	/**
	 * The data array is what Gson writes and reads; the transient map is the working copy from
	 * which prepareForSaving rebuilds the array.
	 */
	private static class AllSocialServicesPersistentData {
		private SocialServiceState[] data = new SocialServiceState[0];

		private transient HashMap<String, SocialServiceState> mappedServiceData = new HashMap<String, SocialServiceState>();

		public void mapData() {
			for (int i = 0; i < data.length; ++i)
				mappedServiceData.put(data[i].getKey(), data[i]);
		}

		public SocialServiceState getDataForService(String serviceKey) {
			SocialServiceState state = mappedServiceData.get(serviceKey);
			// Missing keys get a new state with that key, stored in the map so the next call
			// returns the same object.
			if (state == null) {
				state = new SocialServiceState();
				state.setKey(serviceKey);
				mappedServiceData.put(serviceKey, state);
			}
			return state;
		}

		public void prepareForSaving() {
			Collection<SocialServiceState> values = mappedServiceData.values();
			data = values.toArray(new SocialServiceState[values.size()]);
		}

		/**
		 * Works on the data array, which holds the states read at init or written by the last
		 * prepareForSaving.
		 */
		public void clearServices() {
			for (SocialServiceState svc : data) {
				svc.scanned(false);
			}
		}

		/**
		 * Empties only the map; the data array keeps its last saved contents.
		 */
		public void clearCache() {
			mappedServiceData.clear();
		}
    }

	private AllSocialServicesPersistentData allSocialServicesPersistentData;

	/**
	 * Counts registered services whose installed-app preference is true.
	 */
	public final int getMatchingAppsOnDevice() {
		SocialService[] allServices = getAllSocialServices();
		int userHasApps = 0;
		for (SocialService service : allServices)
			if (hasMatchingAppInstalled(service))
				userHasApps++;

		return userHasApps;
	}

	/**
	 * Used both by chechForNewScripts callers and internally, where the wrapper in
	 * chechForNewScripts fans one outcome out to every waiter.
	 */
	public interface SocialNetworkLoadingListener {
		public void onSocialNetworksLoadingCompleted();

		public void onErrorLoadingScripts(Exception e);
	}

	/**
	 * Body of the update request: data is the scripts version compared with the stored one; result
	 * is not read here.
	 */
	public static final class AppUpdateResponse {
		private int data;
		private String result;
	}

	/**
	 * Plain bean filled by Gson by field name.
	 */
	public static final class UserMessage {
		private String msg;
		private String title;
		private String iconUrl;
		private int type;
		private int msgIdx;

		public final int getIndex() {
			return msgIdx;
		}

		public final String getMessage() {
			return msg;
		}

		public final String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}

		public String getIconUrl() {
			return iconUrl;
		}

	}
}
