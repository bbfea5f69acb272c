/*
 * Base class for tests that need scanned data. startScanned installs the device apps, launches the
 * activity and scans the Android account through ScriptManager. signInAndScan adds an online
 * account by getting a session cookie from the backend's login page and storing it in the Scripts
 * preferences before scanning. scan blocks until the listener reports completion, show places a
 * fragment on the root frame, and get and resetBackend talk to the backend over HTTP. startScanned
 * sets the activity field, so it must run before show or any view lookup.
 */
package com.syvatro.mypermissions;

import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests on scanned apps: the device's apps (StartApp.DEVICE_APPS) installed, the app
 * launched and the phone scanned through the bridge, as the first run does; an online account signed in on its
 * service stand-in as the login web view would keep it; the app's managers and the stand-in's pages.
 */
public abstract class ScannedAppsTest extends AppTest {

	protected MP4Activity activity;

	protected void startScanned() throws Exception {
		StartApp.installApps(StartApp.DEVICE_APPS);
		activity = launch();
		// The device account has an empty user id.
		scan(new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
	}

	/** Signs in to the account on the service's page, keeps the session where the bridge reads it, and scans it. */
	protected void signInAndScan(ServiceType service, String userId) throws Exception {
		signIn(service, userId);
		scan(new ScriptManager.DB_AccountUniqueId(service, userId));
	}

	/** Signs in to the account on the service's page and keeps the session where the bridge reads it. */
	static void signIn(ServiceType service, String userId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(HostApplication.backend + "/services/" + service.getKey()
				+ "/login?account=" + userId).openConnection();
		// Keeps only the name=value pair before the first semicolon and drops the cookie's
		// attributes; a response without Set-Cookie makes this throw NullPointerException.
		String cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		connection.disconnect();
		// Stored under the key the bridge reads, before the scan starts.
		cookie(service, userId).set(cookie);
	}

	/** Where the bridge keeps an online account's session (its Scripts preferences). */
	protected static V4_PreferencesManager.StringPreference cookie(ServiceType service, String userId) {
		// The key is the user id, a dash, the service key and __Cookie, for example
		// 100001-facebook__Cookie for the account the tests use.
		return manager(V4_PreferencesManager.class).new StringPreference(userId + "-" + service.getKey() + "__Cookie", null,
				V4_PreferencesManager.PreferencesType.Scripts);
	}

	protected void scan(ScriptManager.DB_AccountUniqueId account) throws Exception {
		// A one-element array lets the anonymous listener set a flag that the poll below reads.
		final boolean[] done = new boolean[1];
		manager(ScriptManager.class).scanServices(new BridgeListenerImpl() {
			@Override
			public void onScanCompleted() {
				// Calling super keeps the listener's own completion handling.
				super.onScanCompleted();
				done[0] = true;
			}
		}, account);
		// Waits up to 300 × 0.1 s and fails the test on timeout.
		until(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Puts a screen on the root frame as the app's screens open one another. */
	protected void show(BaseFragment fragment) throws InterruptedException {
		activity.getFragmentController().replaceFragment(fragment, R.id.RootFrame, true, null);
		// Gives the fragment transaction time to commit before views are looked up.
		waitFor(1);
	}

	protected static DB_App app(String appId) {
		// Returns the first app with that id, or null when none was stored.
		for (DB_App app : manager(V4_StorageManager.class).getAllApps())
			if (app.getAppId().equals(appId))
				return app;
		return null;
	}

	protected static <T extends BaseManager> T manager(Class<T> type) {
		// Looked up through MiniCyBuilder's instance, unlike ScanTest.manager, which uses
		// BaseApplicationHelper.
		return MiniCyBuilder.getInstance().getManager(type);
	}

	protected static void until(Callable<Boolean> condition) throws Exception {
		// 300 checks at 0.1 s, then one last check that fails with "timed out".
		for (int i = 0; i < 300 && !condition.call(); i++)
			waitFor(0.1);
		assertTrue("timed out", condition.call());
	}

	/** A page of the backend stand-in. */
	protected static String get(String path, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(HostApplication.backend + path).openConnection();
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		// Status 400 and above reads the error stream, so error bodies are returned instead of
		// throwing.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Reloads the backend stand-in's seed and forgets what it received. */
	protected static void resetBackend() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(HostApplication.backend + "/_stub/reset").openConnection();
		connection.setRequestMethod("POST");
		// The POST carries an empty JSON body; getResponseCode sends the request, and its value is
		// ignored.
		connection.setDoOutput(true);
		connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
		connection.getResponseCode();
		connection.disconnect();
	}
}
