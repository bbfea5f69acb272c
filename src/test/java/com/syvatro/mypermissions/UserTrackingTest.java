/*
 * Checks that the usage tracker creates its user record and fills it as the user scans and trusts,
 * by polling the backend's User class, and that screen views reach the analytics log. Each stage
 * waits with a bound of 300 steps of 0.1 s, so a stage that never happens fails its assertion
 * after about 30 s.
 */
package com.syvatro.mypermissions;

import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import host.StartApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The usage tracker keeps the user's record (Parse class User, on the stand-in's Parse server) with the
 * device's country and the apps the scan found and the user trusted; screens' views go to analytics.
 */
public class UserTrackingTest extends AppTest {

	@Test
	public void userRecordHoldsScannedAndTrustedApps() throws Exception {
		StartApp.installApps(StartApp.DEVICE_APPS);
		MP4Activity activity = launch();
		V4_PreferencesManager prefs = activity.getManager(V4_PreferencesManager.class);
		for (int i = 0; i < 300 && prefs.userStatsId.get() == null; i++)
			waitFor(0.1); // the tracker starts once the bridge url and its flag are loaded
		String uid = prefs.userStatsId.get();
		assertNotNull("tracker started", uid);

		// Starts the device scan from the onboarding screen, then waits for the Notes app to be
		// stored.
		activity.findViewById(R.id.scan_now).performClick();
		V4_StorageManager storage = activity.getManager(V4_StorageManager.class);
		DB_App notes = null;
		for (int i = 0; i < 300 && notes == null; i++) {
			waitFor(0.1);
			for (DB_App app : storage.getAllApps())
				if (app.getAppId().equals("com.example.notes"))
					notes = app;
		}
		assertNotNull("scanned", notes);
		// Trusting Notes must add a trust entry for it to the record.
		storage.trustApps(notes);

		String record = "";
		// The apps sit in the record as a JSON string inside the JSON reply, so their quotes
		// arrive as backslash-quote; the loop waits until both Notes and a dt key appear.
		for (int i = 0; i < 300 && !(record.contains("\\\"p\\\":\\\"com.example.notes\\\"") && record.contains("\\\"dt\\\"")); i++) {
			waitFor(0.1);
			record = backend("/parse/classes/User?where=" + URLEncoder.encode("{\"uid\":\"" + uid + "\"}", "UTF-8"));
		}
		assertTrue(record, record.contains("\\\"p\\\":\\\"com.example.flashlight\\\",\\\"s\\\":\\\"android\\\""));
		// The pattern needs dt after Notes with no closing brace between them, so dt must be in
		// Notes' own entry and not in another app's.
		assertTrue("trust recorded: " + record, record.matches(".*com\\.example\\.notes[^}]*\\\\\"dt\\\\\".*"));
		assertTrue(record, record.contains("\"country\":\"United States\""));
		assertTrue(record, record.contains("\"lastActive\""));

		boolean viewSent = false;
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GoogleAnalytics"))
			viewSent |= hit.msg.contains("&t=screenview") && hit.msg.contains("&cd=/v4/");
		assertTrue("screen views reach analytics", viewSent);
	}

	private static String backend(String path) throws Exception {
		// Reads the whole reply from the local test server: the \A delimiter makes the entire
		// stream one token, and try-with-resources closes the stream.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openStream()) {
			return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
	}
}
