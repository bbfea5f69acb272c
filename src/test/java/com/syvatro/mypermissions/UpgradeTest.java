/*
 * Starts the app over the older app's stored values, placed through HostApplication before the
 * Application exists, and runs the upgrade from that version. The upgrade screen appears first and
 * its button starts the migration. The test then checks that the migration kept the older
 * installation id and that scanning with the carried-over sessions marked the right apps as
 * trusted.
 */
package com.syvatro.mypermissions;

import android.support.v4.app.Fragment;

import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.upgrade.FragmentV4_UpgradeFromMp3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Set;
import java.util.TreeSet;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The older app's data is on the phone; its upgrade keeps the installation id and marks the apps it trusted. */
public class UpgradeTest extends AppTest {

	/** Runs before Robolectric creates the Application. */
	@BeforeClass
	public static void placeOlderApp() {
		// Semicolon-separated key=value pairs: a version code, a server session, an installation
		// id and a Facebook cookie, read by the host application when it is created.
		HostApplication.olderApp = "APPLICATION_VERSION_CODE=70;SERVER_SESSION_ID=older-app-session-1;INSTALLATION_UUID=older-uuid-1;"
				+ "Cookie_facebook=facebook_session=older-facebook-1";
	}

	@AfterClass
	public static void removeOlderApp() {
		// Cleared so later test classes start without an older app.
		HostApplication.olderApp = null;
	}

	@Test
	public void upgradeFromOlderAppKeepsItsIdAndTrustedApps() throws Exception {
		// The device apps are installed so the scan during the upgrade finds them.
		StartApp.installApps(StartApp.DEVICE_APPS);
		MP4Activity activity = launch();
		UpgradeManager upgrade = activity.getManager(UpgradeManager.class);
		assertTrue(upgrade.isUpgradeFromMp3());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_UpgradeFromMp3);

		StartApp.shown.get(0).pause().resume(); // the user leaves the upgrade screen and comes back
		activity.findViewById(R.id.UpgradeButton).performClick();
		// Polls every 0.1 s, at most 400 times or 40 s, until the upgrade flag clears, then gives
		// the flow one more second.
		for (int i = 0; i < 400 && upgrade.isUpgradeFromMp3(); i++)
			waitFor(0.1);
		waitFor(1);

		assertFalse(upgrade.isUpgradeFromMp3());
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
		assertTrue(String.valueOf(root), root instanceof FragmentV4_AppsList); // the flow goes on to the apps
		// The installation id is the older app's, not a newly made one.
		assertEquals("older-uuid-1", activity.getManager(V4_PreferencesManager.class).installationUUID.get());
		// A TreeSet sorts the service:appId entries, so the string compared below does not depend
		// on storage order.
		Set<String> trusted = new TreeSet<>();
		for (DB_App app : activity.getManager(V4_StorageManager.class).getAllApps())
			if (app.isTrusted())
				trusted.add(app.getService().getKey() + ":" + app.getAppId());
		// the older app's Facebook session came along: its account was scanned and its trusted app marked
		assertEquals("[android:com.example.notes, facebook:212]", trusted.toString());
	}
}
