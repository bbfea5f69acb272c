/*
 * Checks the apps list screen after a first device scan. It switches the list kind from the
 * options menu, narrows the list to one service's apps through the toolbar filter, and places the
 * rate card once enough revokes are stored. The scans, package broadcasts and list reading come
 * from ScanTest's static helpers. Each step changes installed apps, preferences or stored
 * accounts, then lets waitFor run the main looper before reading the list back as a string such as
 * "[Camera]". text, withText and tap are package-visible so other tests can share them.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import host.HostApplication;
import host.StartApp;

import static com.syvatro.mypermissions.ScanTest.listedApps;
import static com.syvatro.mypermissions.ScanTest.manager;
import static com.syvatro.mypermissions.ScanTest.packageBroadcast;
import static com.syvatro.mypermissions.ScanTest.rescan;
import static com.syvatro.mypermissions.ScanTest.scanDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The apps list's states from the options menu, its service filter, its empty text and its rate card. */
public class AppsListTest extends AppTest {

	@Test
	public void statesFromTheOptionsMenu() throws Exception {
		MP4Activity activity = scanDevice().get();

		shadowOf(activity).clickMenuItem(R.id.MenuItem_TrustedAppsList);
		waitFor(1);
		// Nothing is trusted right after the scan, so the list is empty and the empty-state
		// wrapper with its online-scan button is shown instead.
		assertEquals("[]", listedApps(activity));
		assertEquals("You have not trusted any apps yet.", text(activity, R.id.Label_NoApps));
		assertTrue(activity.findViewById(R.id.WrapperNoApps).isShown() && activity.findViewById(R.id.ScanOnlineServices).isShown());

		// a new app and an app asking for a new permission, seen by the rescan their broadcasts start
		StartApp.installApps("com.example.camera=Camera:CAMERA;com.example.notes=Notes:READ_CONTACTS");
		// ADDED marks the camera app as new, and REPLACED with an extra permission marks notes as
		// asking for new permissions. The rescan makes the app see both before the menu switches
		// lists.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.camera");
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
		rescan();
		shadowOf(activity).clickMenuItem(R.id.MenuItem_LatestAppsList);
		waitFor(1);
		assertEquals("[Camera]", listedApps(activity));
		assertEquals("Latest apps", text(activity, R.id.Label_Subtitle));
		shadowOf(activity).clickMenuItem(R.id.MenuItem_NewPermissionsList);
		waitFor(1);
		assertEquals("[Notes]", listedApps(activity));
		shadowOf(activity).clickMenuItem(R.id.MenuItem_RiskAppsList);
		waitFor(1);
		String listed = listedApps(activity);
		// Only the first three names of the risk list are fixed; the new apps' places are checked
		// with contains alone.
		assertTrue(listed, listed.startsWith("[Chat, Flashlight, MyPermissions, ") && listed.contains("Notes") && listed.contains("Camera"));
	}

	@Test
	public void serviceFilterFromTheToolbar() throws Exception {
		ActivityController<MP4Activity> app = scanDevice();
		MP4Activity activity = app.get();
		// The Facebook account must be stored before the filter is opened, and pause then resume
		// runs the activity's resume path again after that write.
		scanFacebookAccount();
		app.pause().resume();
		waitFor(1);

		tap(activity.findViewById(R.id.serviceIcon));
		waitFor(1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof FragmentV4_ServiceFilter);
		// The filter opens in overlay_container, and tapping its Facebook row is what sets the
		// runtime manager's filter service checked next.
		tap(withText(activity.findViewById(R.id.overlay_container), "Facebook"));
		waitFor(1);
		assertEquals(ServiceType.Facebook, manager(V4_RuntimeManager.class).getFilterService());
		String listed = listedApps(activity);
		// Exactly three names: splitting "[A, B, C]" on "," gives 3 parts.
		assertTrue(listed, listed.startsWith("[City Check-in, ") && listed.contains("Quiz Night") && listed.contains("Photo Frame") && listed.split(",").length == 3);
	}

	@Test
	public void rateCardAfterEnoughRevokes() throws Exception {
		StartApp.installApps("com.example.camera=Camera:CAMERA");
		ActivityController<MP4Activity> app = scanDevice();
		// Three revokes are written straight to preferences; the resume that follows rebuilds the
		// list with the card.
		manager(V4_PreferencesManager.class).revokeCounts.set(3);
		app.pause().resume();
		waitFor(1);

		// the card's place is the fifth row
		String[] listed = listedApps(app.get()).split(", ");
		assertEquals(6, listed.length);
		// listedApps shows the card as its renderer's class name in angle brackets instead of an
		// app name.
		assertEquals("<RendererV4_NodeUISocial>", listed[4]);
	}

	/** Signs in to the stand-in's Facebook page as its seeded user and scans that account, as the login screen does once signed in. */
	private static void scanFacebookAccount() throws Exception {
		// Opening the connection and reading a header sends the request; only the name=value part
		// before the first ';' of the cookie is kept, dropping attributes such as Path.
		HttpURLConnection login = (HttpURLConnection) new URL(HostApplication.backend + "/services/facebook/login?account=100001").openConnection();
		String session = login.getHeaderField("Set-Cookie").split(";")[0];
		// where the sign-in page's script keeps the session for the scanner (bridge.js, cookieKey)
		manager(V4_PreferencesManager.class).new StringPreference("-facebook__Cookie", null, V4_PreferencesManager.PreferencesType.Scripts).set(session);
		// The listener overrides nothing, and three seconds of waitFor gives the scan's HTTP calls
		// and callbacks time to finish.
		manager(ScriptManager.class).scanServices(new BridgeListenerImpl() {}, new ScriptManager.DB_AccountUniqueId(ServiceType.Facebook, ""));
		waitFor(3);
	}

	static String text(MP4Activity activity, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView, and
		// NullPointerException if it is absent.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The shown text view with that text under root. */
	static View withText(View root, String text) {
		View view = StartApp.find(root, text, true);
		// Fails with the text in the message instead of a bare NullPointerException later.
		assertNotNull("nothing shown with text " + text, view);
		return view;
	}

	/** Taps the view, or the clickable view that holds it, as a finger on it would. */
	static void tap(View view) {
		// Climbs parents until one is clickable. At the root, whose parent is not a View, the loop
		// stops and clicks the root whether clickable or not.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
	}
}
