/*
 * Drives the app's alarm-driven background work from end to end. A battery broadcast, package
 * broadcasts and firing of shadow alarms take the place of the system's own triggers. The test
 * then checks which tasks are scheduled, the foreground state of the service, the Android apps
 * stored and the upload Backend received. Helpers name the scheduled alarms by their TaskClassType
 * extra, poll with waitUntil, and read the Android account's example apps from the storage
 * manager.
 */
package com.syvatro.mypermissions;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.mypermissions.managers.apps.NativeAppsReceiver;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery receiver starts the service and schedules the scans; an installed or removed
 * package schedules the Android rescan (and an added one the APK offer), whose alarm reaches
 * TasksReceiver, which runs the task in the foreground service.
 */
public class BackgroundWorkTest extends AppTest {

	@Test
	public void packageChangesRunTheirTasksThroughAlarms() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		StartApp.installApps("com.example.notes=Notes:READ_EXTERNAL_STORAGE");
		launch();
		BaseApplicationHelper.getInstance().getManager(ScriptManager.class).scanServices(new BridgeListenerImpl() {
		}, new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
		// The first Android scan is awaited so an Android account exists; androidApps reads that
		// account's apps and would fail without one.
		waitUntil(() -> BaseApplicationHelper.getInstance().getManager(V4_RuntimeManager.class).hasAndroidScanned());

		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		waitFor(1);
		// The failure message lists every scheduled task name.
		assertTrue(scheduledTasks().toString(), scheduledTasks().contains("OnlineBaseScanTask"));
		// The service's shadow records its last foreground notification id and whether it left the
		// foreground.
		ShadowService service = shadowOf(((HostApplication) app).getApplicationService());
		assertEquals(0x1001, service.getLastForegroundNotificationId()); // the background-scan notification

		StartApp.installApps("com.example.camera=Camera:CAMERA");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
		// fireAlarmOf finds the alarm by task name; its rescan stores the camera app beside notes.
		fireAlarmOf("AndroidBaseScanTask");
		waitUntil(() -> service.isForegroundStopped());
		assertEquals("[com.example.camera, com.example.notes]", androidApps());
		assertTrue(service.isForegroundStopped()); // the scan's end takes the service out of the foreground

		// charging on Wi-Fi, the APK offer the added package scheduled uploads what the server asks for
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// The battery intent is sent sticky, as the system sends it, so a later read of the sticky
		// battery state finds 90% and AC power. Wi-Fi is then made the active, connected network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		fireAlarmOf("ApkCrowdSourcingTask");
		// Start of the JSON Backend recorded: the upload's list begins with the app's own package.
		String uploaded = "\"apks\":[{\"appId\":\"com.syvatro.mypermissions\"";
		// Both must hold, so polling goes on until the upload has arrived and the service has left
		// the foreground.
		waitUntil(() -> received().contains(uploaded) && service.isForegroundStopped());
		assertTrue(received(), received().contains(uploaded));
		assertTrue(service.isForegroundStopped());

		// The package leaves the shadow package manager before the broadcast, so the rescan no
		// longer finds it.
		shadowOf(app.getPackageManager()).deletePackage("com.example.notes");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		fireAlarmOf("AndroidBaseScanTask");
		// Polls on the stored list itself, since the stopped flag may still be set from the
		// previous task.
		waitUntil(() -> androidApps().equals("[com.example.camera]"));
		assertEquals("[com.example.camera]", androidApps());
	}

	@Test
	public void onlineScanWithNoAccountsIsScheduledAgain() throws Exception {
		launch();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		waitFor(1);
		fireAlarmOf("OnlineBaseScanTask"); // before the first scan, no account is stored
		assertTrue(scheduledTasks().toString(), scheduledTasks().contains("OnlineBaseScanTask"));
	}

	private static String received() throws IOException {
		// Each call is a new request to Backend's received endpoint, read whole as UTF-8.
		try (InputStream in = new URL(HostApplication.backend + "/_stub/received").openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** As the system delivers it: Robolectric registers the manifest's receivers by action alone, so a package: broadcast would match none. */
	private static void packageBroadcast(String action, String packageName) {
		// onReceive is called on a new receiver with the current Application as context.
		new NativeAppsReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(action, Uri.parse("package:" + packageName)));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static List<String> scheduledTasks() {
		List<String> tasks = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// The extra holds a class name, and only the part after the last '.' is kept:
			// "x.y.OnlineBaseScanTask" becomes "OnlineBaseScanTask". An alarm without the extra
			// throws NullPointerException here.
			String task = shadowOf(alarm.operation).getSavedIntent().getStringExtra("TaskClassType");
			tasks.add(task.substring(task.lastIndexOf('.') + 1));
		}
		return tasks;
	}

	private static void fireAlarmOf(String task) throws InterruptedException {
		// Indices match because both lists come from getScheduledAlarms in the same order; if a
		// task is scheduled twice, the first is fired.
		int index = scheduledTasks().indexOf(task);
		assertTrue(scheduledTasks().toString(), index >= 0);
		alarms().fireAlarm(alarms().getScheduledAlarms().get(index));
		// Half a second lets the receiver and the task it starts begin.
		waitFor(0.5);
	}

	/** Lets the app work until the condition holds, for at most 30 seconds. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 60 steps of 0.5 s give 30 s. On timeout it returns without failing, so each caller
		// asserts afterwards.
		for (int i = 0; i < 60 && !condition.call(); i++)
			waitFor(0.5);
	}

	private static String androidApps() {
		V4_StorageManager storage = BaseApplicationHelper.getInstance().getManager(V4_StorageManager.class);
		// [0] throws if no Android account is stored. Only com.example. packages are kept, which
		// drops the app itself, and sorting makes the string independent of storage order.
		DB_Account android = storage.getAccounts(new DB_AccountQueryBuilder().setServices(ServiceType.Android))[0];
		List<String> apps = new ArrayList<>();
		for (DB_App app : storage.getAllAppBy(android))
			if (app.getAppId().startsWith("com.example."))
				apps.add(app.getAppId());
		Collections.sort(apps);
		return apps.toString();
	}
}
