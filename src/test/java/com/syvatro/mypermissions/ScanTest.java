/*
 * Runs the device scan the way a first launch does and checks what it stores and shows, then feeds
 * it installs and removals and the rescan they schedule. scanDevice installs the example packages,
 * launches MP4Activity and taps scan_now; packageBroadcast and rescan play the system's part of
 * delivering package changes and firing the scheduled alarm. storedApps reads the database and
 * listedApps binds every adapter row, so the results do not depend on what fits on screen. The
 * static helpers are package-visible so other tests can reuse them.
 */
package com.syvatro.mypermissions;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.managers.apps.NativeAppsReceiver;
import com.syvatro.mypermissions.managers.tasksManager.AndroidBaseScanTask;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The first device scan from onboarding, and the rescans that package changes start. */
public class ScanTest extends AppTest {

	@Test
	public void firstScanStoresAppsWithRiskAndListsThem() throws Exception {
		MP4Activity activity = scanDevice().get();

		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
		assertTrue(String.valueOf(root), root instanceof FragmentV4_AppsList);
		// An unlocked drawer shows the app has left onboarding.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
		Map<String, RiskLevel> stored = storedApps();
		// Risk levels are read from the database, keyed by package id.
		assertEquals(RiskLevel.VeryHigh, stored.get("com.example.chat"));
		assertEquals(RiskLevel.High, stored.get("com.example.flashlight"));
		assertEquals(RiskLevel.Low, stored.get("com.example.notes"));
		// listedApps includes rows that are not on screen; the order is the adapter's.
		assertEquals("[Chat, Flashlight, MyPermissions, Notes]", listedApps(activity));
	}

	@Test
	public void rescanSeesInstalledAndRemovedApps() throws Exception {
		MP4Activity activity = scanDevice().get();

		StartApp.installApps("com.example.camera=Camera:CAMERA");
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
		// The package is taken out of the package manager before its broadcast, so the rescan no
		// longer finds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.notes");
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		rescan();

		Map<String, RiskLevel> stored = storedApps();
		assertEquals(RiskLevel.Low, stored.get("com.example.camera"));
		assertFalse(stored.toString(), stored.containsKey("com.example.notes"));
		// Camera is listed after the rows that were already there, not in alphabetical order.
		assertEquals("[Chat, Flashlight, MyPermissions, Camera]", listedApps(activity));
	}

	/** Installs the example apps, launches the app, taps "Scan now" on onboarding and waits out the scan animation. */
	static ActivityController<MP4Activity> scanDevice() throws Exception {
		StartApp.installApps(StartApp.DEVICE_APPS);
		ActivityController<MP4Activity> app = Robolectric.buildActivity(MP4Activity.class).setup();
		waitFor(1);
		app.get().findViewById(R.id.scan_now).performClick();
		// 13 seconds covers the scan and its animation before the caller checks the list.
		waitFor(13);
		return app;
	}

	/** The system's package broadcast (Robolectric leaves the manifest filter's data scheme out, so it is sent to the receiver by name). */
	static void packageBroadcast(String action, String packageName) {
		// The package name is the data URI's scheme-specific part, as in the system's own package
		// broadcasts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
				.setClassName(RuntimeEnvironment.getApplication(), NativeAppsReceiver.class.getName()));
	}

	/** Lets the package broadcasts in and runs the Android scan they scheduled. */
	static void rescan() throws Exception {
		waitFor(1);
		// The broadcasts only schedule the scan, so its alarm is fired here.
		fireScheduledTask(AndroidBaseScanTask.class);
		// Three seconds for the scan to store its results.
		waitFor(3);
	}

	/** Fires the alarm the app's scheduler set for that task, as the system does when it is due. */
	static void fireScheduledTask(Class<?> task) {
		// Matches alarms on the TaskClassType extra of the PendingIntent's saved intent, fires the
		// first match and returns; if none matches, the test fails.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (task.getName().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("TaskClassType"))) {
				alarms.fireAlarm(alarm);
				return;
			}
		fail("no alarm set for " + task.getSimpleName());
	}

	static <Type extends BaseManager> Type manager(Class<Type> type) {
		// Goes through BaseApplicationHelper's instance, the same lookup the app's code uses.
		return BaseApplicationHelper.getInstance().getManager(type);
	}

	static Map<String, RiskLevel> storedApps() {
		Map<String, RiskLevel> apps = new HashMap<>();
		// Keyed by app id, so if two apps share an id, the last one read wins.
		for (DB_App app : manager(V4_StorageManager.class).getAllApps())
			apps.put(app.getAppId(), app.getRiskLevel());
		return apps;
	}

	/** The names of the apps list's rows, each bound by the list's own adapter as it is when scrolled to. */
	static String listedApps(MP4Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_apps);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Creating and binding a holder for each position reaches rows the RecyclerView has
			// not laid out.
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			TextView name = (TextView) row.itemView.findViewById(R.id.Label_AppName);
			// A row without the name label is listed by its tag's class name in angle brackets,
			// for example <Header> for a tag of class Header.
			names.add(name != null ? name.getText().toString() : "<" + row.itemView.getTag().getClass().getSimpleName() + ">");
		}
		return names.toString();
	}
}
