/*
 * Runs the periodic background scan of the user's signed-in services and reschedules itself
 * through TaskSchedulerManager. execute() returns early without a session, then checks
 * preconditions: signed services, connectivity through a socket, and battery through the sticky
 * battery broadcast. It then re-arms the alarm and starts one scanner per service, and each
 * scanner's listener removes its service from runningScans. A runnable on the scanning handler
 * polls that list every second; once it is empty it refreshes the apps cache, posts or clears the
 * new-app alert, tells scheduler listeners the task ended and runs the weekly digest check.
 */
package com.syvatro.mypermissions.managers.scheduledTasks;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.notifications.LoginExpiredNotification;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NewSocialAppAlertNotification;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.socialService.AndroidSocialService;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AppsUpdateManager;
import com.syvatro.mypermissions.v3.managers.ProtectionManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.scanners.AndroidScanner;
import com.syvatro.mypermissions.v3.scanners.OnlineServiceScanner;
import com.syvatro.mypermissions.v3.scanners.ServiceScanner;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public final class RunScansTask extends TaskSchedulerManager.BaseTask {

	/**
	 * Used as the task id and therefore as the alarm request code, so every instance built with it
	 * maps to the same pending alarm.
	 */
	public final static int ScheduledRunningID = 263197367;
	/**
	 * One week in milliseconds (1000*60*60*24*7 = 604,800,000), which still fits in an int;
	 * minimum gap between not-signed-in reminder timestamps.
	 */
	private final static int NotSignedInNotificationInterval = 1000 * 60 * 60 * 24 * 7;
	/**
	 * Percent; a reading at or below this cancels the scan, so exactly 15% still cancels.
	 */
	private static final int MinBatteryLevel = 15;

	/**
	 * Five minutes (300,000 ms); doubled under debug simulation and multiplied by ten when no
	 * service is signed in.
	 */
	public static final int DefaultScanInterval = 5 * 60 * 1000;

	/**
	 * Created lazily by getScheduledTask and shared by both scheduling paths in TasksReceiver.
	 */
	private static RunScansTask scheduledTask;

	// Services whose scan has not ended yet
	private List<SocialService> runningScans = new Vector<SocialService>();
	/**
	 * Set at the start of each execute() and read later by the wait loop on the scanning handler.
	 */
	private SocialAppsCache appsCache;
	private MyPreferencesManager preferencesManager;

	private RunScansTask() {
		super(ScheduledRunningID, DefaultScanInterval);
	}

	private RunScansTask(int id) {
		super(id, DefaultScanInterval);
	}

	/**
	 * Creates the instance on first call, with an interval of 600,000 ms under debug simulation or
	 * 300,000 ms otherwise; later calls return that same object.
	 */
	public final static RunScansTask getScheduledTask() {
		if (scheduledTask == null) {
			scheduledTask = new RunScansTask(ScheduledRunningID);
			if (MyPermissionsApplication.application.getBL_Manager().isDebugSimulation())
				scheduledTask.setExecutionInterval(DefaultScanInterval * 2);
			else
				scheduledTask.setExecutionInterval(DefaultScanInterval);
		}
		return scheduledTask;
	}

	@Override
	public void execute() {
		// getManager delegates to the delegator that TaskSchedulerManager sets before posting, so
		// execute() works only when run through executeTaskImpl.
		appsCache = getManager(SocialAppsCache.class);
		preferencesManager = getManager(MyPreferencesManager.class);
		// Returning here skips the finally block below, so a run without a session arms no next
		// alarm.
		if (preferencesManager.getSessionId() == null) {
			return;
		}

		SocialNetworksManager servicesManager = getManager(SocialNetworksManager.class);

		SocialService[] selectedServices = servicesManager.getUserServices();
		SocialService[] signedServices = servicesManager.getUserSignedServices();
		sendView("bgscan");

		// The interval is reset on every run because an earlier run with no signed services may
		// have left it at ten times the default; checkRunningPreconditions can raise it again
		// before the alarm is set.
		try {
			if (application.getBL_Manager().isDebugSimulation()) {
				setExecutionInterval(DefaultScanInterval * 2);
			} else {
				setExecutionInterval(DefaultScanInterval);
			}

			if (!checkRunningPreconditions(selectedServices, signedServices)) {

				getManager(TaskSchedulerManager.class).onTaskCanceled(this);

				return;
			}
		} finally {
			// Runs whether or not the preconditions pass, so a canceled run still re-arms the
			// alarm with the last interval set, and a passing run re-arms before scanning, without
			// waiting for the scan to finish.
			getManager(TaskSchedulerManager.class).addTask(this);
		}

		// Errors from starting the scans are reported and logged instead of reaching the handler
		// thread; the next alarm is already set.
		try {
			executeScan(servicesManager, signedServices);
		} catch (Throwable e) {
			sendException("bgscan/ERROR", e, false);
			logError("Error running background scan", e);
		}
	}

	/**
	 * Executes the scan on all services
	 */
	protected void executeScan(final SocialNetworksManager servicesManager,
			final SocialService[] signedServices) {

		// Every signed service, the Android one included, must be removed by its scanner's
		// listener before the wait loop can finish.
		runningScans.addAll(Arrays.asList(signedServices));
		final Handler scanningHandler = getManager(ScriptExecutionManager.class)
				.getBackgroundhandler();

		// Looked up by fixed key; its scanner is started on the scanning handler, while the online
		// scanners below start on the current thread.
		final SocialService androidService = servicesManager
				.getService("android");
		final ArrayList<ServiceScanner> scanners = new ArrayList<ServiceScanner>();

		if (androidService.isSignedIn()) {
			final AndroidScanner nativeScanner = new AndroidScanner(
					application, androidService);
			scanners.add(nativeScanner);

			scanningHandler.post(new Runnable() {

				@Override
				public void run() {
					nativeScanner
							.setListener(new ServiceScanner.AppsScannerListener() {

								@Override
								public void onError(Exception e) {
									onScanEnded(androidService);
								}

								@Override
								public void onCompleted() {
									onScanEnded(androidService);
								}
							});

					nativeScanner.scanService();
				}
			});
		}

		for (int i = 0; i < signedServices.length; i++) {
			final SocialService serviceToScan = signedServices[i];
			// The Android service is covered above, so this loop only builds online scanners.
			if (serviceToScan instanceof AndroidSocialService) {
				continue;
			}

			final OnlineServiceScanner scanner = new OnlineServiceScanner(
					application, serviceToScan);
			scanners.add(scanner);

			scanner.setListener(new ServiceScanner.AppsScannerListener() {

				@Override
				public void onError(Exception e) {
					onScanEnded(serviceToScan);
				}

				@Override
				public void onCompleted() {
					onScanEnded(serviceToScan);
				}
			});

			// On a login request the service is marked as not logged in; when preferences allow, a
			// login-expired notification is posted and recorded, so canShowLoginNotification can
			// take it into account next time.
			scanner.set(false, true, "bgscan",
					new ScannerScriptExecuter.ScanningExecutionListenerImpl() {

						@Override
						public void onShowLoginRequested() {
							servicesManager
									.onNotLoggedIntoService(serviceToScan);

							if (getManager(MyPreferencesManager.class)
									.canShowLoginNotification(serviceToScan)) {
								MyNotificationManager notificationsManager = getManager(MyNotificationManager.class);

								LoginExpiredNotification loginExpired = notificationsManager
										.getNotificationProcessor(LoginExpiredNotification.class);

								loginExpired.postNotification(serviceToScan);

								getManager(MyPreferencesManager.class)
										.loginNotificationShown(serviceToScan);
							}
						}
					});

			scanner.scanService();
		}

		// The runnable re-posts itself every 1,000 ms while any scan is pending. If all scans
		// finish after 2.5 s, it re-posts at about 1, 2 and 3 s and runs the post-scan steps on
		// the check at about 3 s.
		scanningHandler.post(new Runnable() {

			@Override
			public void run() {

				if (runningScans.size() > 0) {
					logVerbose("Waiting for Scanners to finish....");
					scanningHandler.postDelayed(this, 1000);
				} else {
					// Refreshed before reading the aggregated data, so the alert reflects this
					// scan's results.
					appsCache.refreshCache();
					MyPreferencesManager preferences = getManager(MyPreferencesManager.class);
					
					SocialAppsCache.AggregatedAlertsData data = appsCache.getAggregatedData();
					
					// With no newest entry nothing is posted or cleared. With apps, their ids are
					// stored and an alert is posted and dispatched; with an empty app list, the
					// existing alert is disposed.
					if (data.getNewest() != null){
						NewSocialAppAlertNotification newAppAlerts = getManager(
								MyNotificationManager.class).getNotificationProcessor(
										NewSocialAppAlertNotification.class);
						
						if (data.getApps().length > 0){
							preferences.storeNotificationsIds(data.getApps());								
							newAppAlerts.postNotification(data);
							getManager(SocialNetworksManager.class)
							.dispatchNewSocialAlert();
						} else {
							newAppAlerts.disposeNotification(null);
						}
						
					}
					
					//Notify listeners that the task has ended
					getManager(TaskSchedulerManager.class).onTaskEnded(RunScansTask.this);
					
					getManager(AppsUpdateManager.class).sendKeep();
					
					//Perform postScan executions
					runSomeExtraActions();
				}
			}
		});

		// Sent as soon as the scanners are started and the wait loop is posted, before any scan
		// has finished.
		sendEvent("bgscan", "ENDED", "", 1);
	}

	/**
	 * Called when scan of a given service has ended.
	 */
	protected void onScanEnded(SocialService serviceToScan) {
		// Called from scanner listeners. runningScans is a Vector, so this remove and the wait
		// loop's size check are each synchronized; removing a service that is not listed does
		// nothing.
		runningScans.remove(serviceToScan);
	}

	/**
	 * Start to check for weekly selective scheduler tasks to run. For now only the weekly digest
	 */
	private void runSomeExtraActions() {
		getManager(ProtectionManager.class).checkAndShowWeeklyDigestNotification();
	}

	private void postNotSignedIntoServicesNotification() {
	}

	/**
	 * Prerequisite check for running scan. Battery level and connectivity
	 * check. Sends "CANCELED" event if those conditions aren't met
	 */
	private boolean checkRunningPreconditions(
			SocialService[] selectedServices, SocialService[] signedServices) {
		// With 3 selected and 1 signed, 1 + 1 < 3 enters the block, while 2 signed of 3 does not;
		// inside it, the timestamp is renewed at most once per week.
		long lastNotificationTime = preferencesManager
				.getNotSingedInLastNotificationTime();

		// Not signed into all of the selected services
		if (signedServices.length + 1 < selectedServices.length) {
			if (System.currentTimeMillis() - lastNotificationTime > NotSignedInNotificationInterval) {
				postNotSignedIntoServicesNotification();
				preferencesManager
						.setNotSingedInLastNotificationTime(System.currentTimeMillis());

			}

			// Reached only when the outer condition holds, so zero signed services aborts only
			// with more than one selected. It also stretches the next alarm to 3,000,000 ms.
			if (signedServices.length == 0) {
				setExecutionInterval(DefaultScanInterval * 10);
				sendEvent("bgscan", "CANCELED", "NOT_SIGNED_TO_SERVICES", 1);
				logInfo("Not signed into any service... aborting scan");
				return false;
			}
		}

		logInfo("Checking prerequisite conditions for scan");
		// Connectivity is checked first, so with neither connectivity nor battery the reported
		// reason is NO_CONNECTIVITY.
		boolean hasConnectivity = hasConnectiity();
		float batteryLevel = calculateBattery();

		logInfo("Has connectivity: " + hasConnectivity);
		logInfo("Battery level: " + batteryLevel + "%");

		if (!hasConnectivity) {
			logInfo("CANCEL SCAN!!  => Has no connectivity.");
			sendEvent("bgscan", "CANCELED", "NO_CONNECTIVITY", 1);
			return false;
		}

		if (batteryLevel <= MinBatteryLevel) {
			logInfo("CANCEL SCAN!!  => Battery level is lower than "
					+ MinBatteryLevel + "%");
			sendEvent("bgscan", "CANCELED", "LOW_BATTERY", 1);
			return false;
		}

		logInfo("----------------------------------------");
		return true;
	}

	/**
	 * Calculates current battery level
	 * 
	 * @return battery level in percents
	 */
	private float calculateBattery() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for this sticky broadcast returns the last battery intent
		// without subscribing.
		Intent batteryStatus = application.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		// Level 45 and scale 100 give 45.0, and level 7 and scale 10 give 70.0. The float division
		// keeps fractions, so 1 of 3 gives 33.33.
		float batteryPct = level * 100 / (float) scale;
		return batteryPct;
	}

	/**
	 * Checks for connectivity to the internet.
	 * 
	 * @return <b>true</b> if connectivity is existent, i.e. able to connect to
	 *         google
	 */
	private boolean hasConnectiity() {
		// Opens a blocking TCP connection to port 80 of a fixed host on the calling thread. Any
		// failure, name lookup included, yields false, and a connected socket is closed before
		// returning.
		Socket socket = null;
		try {
			socket = new Socket("google.com", 80);
			return true;
		} catch (Exception e) {
			logError("Ignoring...", e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					logWarning("Ignoring...", e);
				}
			}

		}
		return false;
	}
}
