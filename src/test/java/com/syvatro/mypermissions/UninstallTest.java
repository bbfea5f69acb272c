/*
 * Covers the uninstall paths, each starting from startScanned in ScannedAppsTest, which stores the
 * scanned apps and sets the activity. An Android app goes to the system uninstaller, recorded in
 * StartApp.systemScreens, and its stored row disappears. Several apps go through the
 * multi-uninstall dialog and its action button. An online app is stopped by the subscription gate,
 * and once revokeApps is called directly it leaves both storage and the service's app list on the
 * backend. until polls a condition, so each removal is waited for rather than timed.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.widget.TextView;

import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4NotificationActivity;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Subscribe;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;
import com.syvatro.mypermissions.v4.ui.multiUninstall.FragmentV4_MultiUninstall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Uninstall: an Android app through the system uninstaller; several apps, or an online app behind the subscription gate,
 * through the multi-uninstall screen and the bridge's Revoker.
 */
public class UninstallTest extends ScannedAppsTest {

	@Test
	public void androidAppGoesThroughSystemUninstallerAndStaysGoneAfterRescan() throws Exception {
		startScanned();
		final DB_App chat = app("com.example.chat");
		show(new FragmentV4_AppDetails(chat.getDbId(), null, false));
		// Uninstall on an Android app starts the system uninstall screen.
		activity.findViewById(R.id.Button_Uninstall).performClick();

		until(new Callable<Boolean>() {
			public Boolean call() {
				return app("com.example.chat") == null;
			}
		});
		// The first recorded system screen is the uninstall request.
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, StartApp.systemScreens.get(0).getAction());
		assertFalse(manager(V4_AndroidAppsManager.class).isAppInstalled("com.example.chat"));
		waitFor(1);
		// With the app gone, its details screen has been left.
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_AppDetails);

		// A fresh scan of the Android account must not bring the removed app back, while the
		// untouched Notes app stays.
		scan(new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
		assertNull(app("com.example.chat"));
		assertNotNull(app("com.example.notes"));
	}

	@Test
	public void severalAndroidAppsGoThroughMultiUninstall() throws Exception {
		startScanned();
		// what the apps list's Uninstall action runs for a selection of Android apps
		manager(V4_RuntimeManager.class).revokeApps(app("com.example.chat"), app("com.example.flashlight"));
		waitFor(1);
		// Two apps open the multi-uninstall dialog rather than going straight to the system
		// uninstaller.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_MultiUninstall);
		activity.findViewById(R.id.Button_Action).performClick();

		until(new Callable<Boolean>() {
			public Boolean call() {
				// The dialog title reports the count once both apps are done.
				return "2 apps uninstalled".equals(((TextView) activity.findViewById(R.id.Title)).getText().toString());
			}
		});
		assertNull(app("com.example.chat"));
		assertNull(app("com.example.flashlight"));
		assertNotNull(app("com.example.notes"));
		// One system uninstall screen per app.
		assertEquals(2, StartApp.systemScreens.size());
	}

	@Test
	public void onlineAppIsBehindTheGateAndRevokedOnItsService() throws Exception {
		// The backend is reset here and again at the end, so the app this test revokes is back for
		// other tests.
		resetBackend();
		startScanned();
		signInAndScan(ServiceType.Facebook, "100001");
		// The session cookie lets the test read the service's app list as the signed-in user.
		String session = cookie(ServiceType.Facebook, "100001").get();
		DB_App quiz = app("212");
		show(new FragmentV4_AppDetails(quiz.getDbId(), null, false));

		activity.findViewById(R.id.Button_Uninstall).performClick();
		waitFor(2);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		// The gate held the action back: the app is still stored and still listed by the service.
		assertNotNull(app("212"));
		assertTrue(get("/services/facebook/apps", session).contains("\"212\""));

		// The gated action as it runs once the gate lets it through: a paid answer needs a purchase signed with the
		// store's key, which no test has.
		activity.onBackPressed();
		manager(V4_RuntimeManager.class).revokeApps(quiz);
		waitFor(1);
		activity.findViewById(R.id.Button_Action).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return app("212") == null;
			}
		});
		assertFalse(get("/services/facebook/apps", session).contains("\"212\""));
		// Only app 212 was revoked; 211 stays listed.
		assertTrue(get("/services/facebook/apps", session).contains("\"211\""));
		resetBackend();
	}

	@Test
	public void riskyAppFromTheSaferAppNotificationIsBehindTheGate() throws Exception {
		startScanned();
		Intent notification = new Intent(RuntimeEnvironment.getApplication(), MP4NotificationActivity.class)
				.putExtra("Key_RiskAppDbId", app("com.example.chat").getDbId()).putExtra("Key_AppDBId", app("com.example.notes").getDbId());
		ActivityController<MP4NotificationActivity> screen = Robolectric.buildActivity(MP4NotificationActivity.class, notification).setup();
		waitFor(1);
		screen.get().findViewById(R.id.Button_Uninstall).performClick();
		waitFor(2);
		assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		// The screen is paused and stopped but not destroyed; Chat is still stored and no system
		// screen was opened.
		screen.pause().stop();
		assertNotNull(app("com.example.chat"));
		assertTrue(StartApp.systemScreens.isEmpty());
	}
}
