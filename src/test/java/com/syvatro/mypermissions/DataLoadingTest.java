/*
 * Checks that a launch pulls its start-up data from the local Backend: the bridge script URL and
 * body, the script version, a flag, permission translations and the country. It also checks that
 * an Android scan run with that bridge stores each installed example app with a risk level ordered
 * by its permissions. Both tests poll in 0.1 s waitFor steps until the managers report loaded
 * values, then read them through the activity's getManager.
 */
package com.syvatro.mypermissions;

import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.ipmanager.IPManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data loads from the backend stand-in at start, and the downloaded bridge rates the device's apps. */
public class DataLoadingTest extends AppTest {

	@Test
	public void startLoadsDataBridgeTranslationsAndCountry() throws Exception {
		MP4Activity activity = launch();
		V4_PreferencesManager prefs = activity.getManager(V4_PreferencesManager.class);
		IPManager ipManager = activity.getManager(IPManager.class);
		// At most 300 × 0.1 s = 30 s, ending early once both the country and the bridge body are
		// set; both are checked because either may arrive last.
		for (int i = 0; i < 300 && (ipManager.getCountry() == null || prefs.bridgeScript.get() == null); i++)
			waitFor(0.1);

		assertTrue(activity.getManager(DataLoader.class).hasLoadDataInSession());
		// The URL is built from HostApplication.backend, which shows the app asked this server for
		// the bridge.
		assertEquals(HostApplication.backend + "/static/bridge.js", prefs.bridgeScriptUrl.get());
		assertTrue(prefs.currentScriptVersion.get(), prefs.currentScriptVersion.get().startsWith("bridge-"));
		assertTrue(prefs.pfrEnabled.get());
		assertTrue(prefs.bridgeScript.get(), prefs.bridgeScript.get().contains("function Scanner("));
		assertEquals("Send SMS messages", activity.getManager(PermissionsManager.class).getTranslations()
				.getPermissionsTranslation(ServiceType.Android, "SEND_SMS"));
		assertEquals("US", ipManager.getCountry().country);
	}

	@Test
	public void androidScanStoresAppsRatedByTheirPermissions() throws Exception {
		StartApp.installApps(StartApp.DEVICE_APPS);
		MP4Activity activity = launch();
		// The scan starts only once the session's data has loaded, since it runs the downloaded
		// bridge.
		for (int i = 0; i < 300 && !activity.getManager(DataLoader.class).hasLoadDataInSession(); i++)
			waitFor(0.1);
		final AtomicBoolean done = new AtomicBoolean();
		// as the first-scan screen starts it, once the data has loaded
		activity.getManager(ScriptManager.class).scanServices(new BridgeListenerImpl() {
			@Override
			public void onScanCompleted() {
				done.set(true);
			}
		}, new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
		// At most 400 × 0.1 s = 40 s for the scan to report completion.
		for (int i = 0; i < 400 && !done.get(); i++)
			waitFor(0.1);
		assertTrue(done.get());

		Map<String, RiskLevel> risk = new HashMap<>();
		for (DB_App app : activity.getManager(V4_StorageManager.class).getAllApps())
			risk.put(app.getAppId(), app.getRiskLevel());
		// Notes must be exactly Low; flashlight and chat are only compared by their riskLevel
		// numbers, so the test holds as long as the order does.
		assertEquals(RiskLevel.Low, risk.get("com.example.notes"));
		assertTrue(risk.toString(), risk.get("com.example.flashlight").riskLevel > RiskLevel.Low.riskLevel);
		assertTrue(risk.toString(), risk.get("com.example.chat").riskLevel > risk.get("com.example.flashlight").riskLevel);
	}
}
