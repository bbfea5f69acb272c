/*
 * Opens the details of a scanned app and checks that Edit is shown while Flag is hidden. Edit
 * first puts up the subscription dialog without starting any system screen. The
 * permission-settings call itself starts the system's app details screen for that package and
 * shows a toast naming the app. startScanned, show, app and manager come from ScannedAppsTest.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Subscribe;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Editing an Android app's permissions is behind the subscription gate, and opens the system's app settings. */
public class EditPermissionsTest extends ScannedAppsTest {

	@Test
	public void editIsBehindTheGateAndOpensTheAppSettings() throws Exception {
		startScanned();
		show(new FragmentV4_AppDetails(app("com.example.chat").getDbId(), null, false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Button_Edit).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Button_Flag).getVisibility());

		activity.findViewById(R.id.Button_Edit).performClick();
		waitFor(2);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		// An empty systemScreens list shows the gate held the settings screen back.
		assertTrue(StartApp.systemScreens.isEmpty());

		// The gated action as it runs once the gate lets it through: a paid answer needs a purchase signed with the
		// store's key, which no test has.
		activity.onBackPressed();
		// Back closes the dialog first; the gated action is then called straight on
		// PermissionsManager.
		manager(PermissionsManager.class).showPermissionSettingsActivity(activity, "com.example.chat");
		waitFor(1);
		// get(0), not remove: the first screen the system part received.
		Intent settings = StartApp.systemScreens.get(0);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.chat", settings.getDataString());
		assertEquals("Open Permissions to change what Chat can access.", ShadowToast.getTextOfLatestToast());
	}
}
