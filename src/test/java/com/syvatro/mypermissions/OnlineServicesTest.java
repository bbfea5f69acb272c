/*
 * Drives MP4Activity under Robolectric through adding an online account. addFacebook launches the
 * activity, runs the onboarding scan, picks the service in the picker, checks the login web view's
 * URL and signs in through StartApp.signIn, then waits for the apps list. Each test starts from
 * that state and checks what the account changed: the stored apps and rows, the accounts grid, the
 * service filter, and the expired-login notification, whose intent is replayed into the same
 * controller. addFacebook sets the controller and activity fields, so it must run before root,
 * shownApps or any view lookup. Waits are polled with until and waitFor rather than asserted at
 * once, because scans and screen changes finish on later loop turns.
 */
package com.syvatro.mypermissions;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.ApplicationService;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.DebugBaseScanTask;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.serviceLogin.FragmentV4_ServiceLoginWebView;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An online account is added from the service picker (login web view on the stand-in's sign-in page,
 * then the bridge's scan), shown in the apps list, the accounts grid and the service filter; an account
 * whose login expired is signed in again from its notification.
 */
public class OnlineServicesTest extends AppTest {

	/**
	 * Kept so the expired-login test can deliver a new intent to the running activity; only
	 * addFacebook sets it.
	 */
	private ActivityController<MP4Activity> controller;
	private MP4Activity activity;

	@Test
	public void pickedServiceIsSignedInScannedAndListed() throws Exception {
		// picker -> login web view on the page the bridge names -> scan -> apps stored and listed
		addFacebook();

		// The account is looked up by user id and service key, the same pair addFacebook signed in
		// with.
		V4_StorageManager storage = BaseApplicationHelper.getInstance().getManager(V4_StorageManager.class);
		DB_Account account = storage.getAccount("100001", "facebook");
		assertTrue(account.isLoggedIn());
		// Names are compared as sets, so the order in which the scan stored the apps does not
		// matter.
		List<String> stored = new ArrayList<>();
		for (DB_App app : storage.getAllAppBy(account))
			stored.add(app.getName());
		List<String> facebookApps = Arrays.asList("Photo Frame", "Quiz Night", "City Check-in");
		assertEquals(new HashSet<>(facebookApps), new HashSet<>(stored));

		// the list, filtered by the new account's service, shows its apps with the service's icon
		assertTrue(String.valueOf(root()), root() instanceof FragmentV4_AppsList);
		// shownApps reads only rows the RecyclerView has attached, so all three apps must be laid
		// out on screen for this to hold.
		assertEquals(new HashSet<>(facebookApps), new HashSet<>(shownApps()));
		RecyclerView list = activity.findViewById(R.id.list_apps);
		// getCreatedFromResId gives the drawable resource each row's service icon came from, so
		// every attached row must use the service's icon resource.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(ServiceType.Facebook.getServiceIcon(),
					shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.Icon_Service)).getDrawable()).getCreatedFromResId());

		// the side menu's accounts grid holds the phone and the new account
		RecyclerView grid = activity.findViewById(R.id.Recycler_Accounts);
		GenericRecylerAdapter<?> accounts = (GenericRecylerAdapter<?>) grid.getAdapter();
		// The count of 2 is the device account plus the signed-in one; only position 1 is checked
		// for its service.
		assertEquals(2, accounts.getItemCount());
		assertEquals(ServiceType.Facebook, ((DB_Account) accounts.getRenderer(1).getItem()).getService());

		// the picker no longer offers the added service
		tap(activity.findViewById(R.id.ScanOnlineServices));
		assertTrue(root() instanceof FragmentV4_ServicePicker);
		// find returns null when no row under the list has that text, which shows the added
		// service's row is gone.
		assertEquals(null, StartApp.find(activity.findViewById(R.id.list_social_apps), "Protect my Facebook profile", true));
	}

	@Test
	public void serviceFilterNarrowsTheList() throws Exception {
		addFacebook();
		RecyclerView list = activity.findViewById(R.id.list_apps);
		tap(activity.findViewById(R.id.MenuItem_Filter));
		// Picking the Android entry in the filter overlay must leave only the device-scanned row,
		// the app itself.
		tap(StartApp.find(activity.findViewById(R.id.overlay_container), "Android", true));
		assertEquals(Arrays.asList("MyPermissions"), shownApps());
		tap(activity.findViewById(R.id.MenuItem_Filter));
		tap(StartApp.find(activity.findViewById(R.id.overlay_container), "All services", true));
		// 4 is the account's three apps plus the one device row, so choosing all services brings
		// every stored app back.
		assertEquals(4, list.getAdapter().getItemCount());
	}

	@Test
	public void expiredLoginIsNotifiedAndItsTapOpensTheLoginAgain() throws Exception {
		addFacebook();
		V4_StorageManager storage = BaseApplicationHelper.getInstance().getManager(V4_StorageManager.class);

		// the service ends every session; the next background scan is asked for a login
		HttpURLConnection reset = (HttpURLConnection) new URL(HostApplication.backend + "/_stub/reset").openConnection();
		reset.setRequestMethod("POST");
		// Asserting 200 keeps the test from going on with sessions still open, which would leave
		// the scan logged in and the wait below running out.
		assertEquals(200, reset.getResponseCode());
		// (the system's part of binding the scan's service: Robolectric binds none by itself)
		Intent service = new Intent(RuntimeEnvironment.getApplication(), ApplicationService.class);
		// Registers the service's binder for that component so a bindService call made during the
		// scan gets a connection.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service.getComponent(),
				Robolectric.setupService(ApplicationService.class).onBind(service));
		// Runs the debug scan task at once instead of waiting for it to be scheduled.
		BaseApplicationHelper.getInstance().getManager(TaskSchedulerManager.class).executeTask(new DebugBaseScanTask());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// until does not assert; the assertions after it report the failure if no notification
		// appears.
		until(() -> loginExpired(notifications) != null, 10);
		assertFalse(storage.getAccount("100001", "facebook").isLoggedIn());
		// Fetched again because the lambda's result only served as a condition.
		Notification expired = loginExpired(notifications);
		assertNotNull("no login-expired notification", expired);

		// its tap (the receiver starts the app with the account) opens the picker on that account, which
		// asks the bridge again and shows the service's login
		expired.contentIntent.send();
		// Gives the sent PendingIntent time to reach its receiver and start the activity before
		// the started intent is read.
		waitFor(1);
		Intent started = nextStartedActivity();
		assertNotNull(started);
		// Pausing before newIntent and resuming after follows the lifecycle order the system uses
		// to deliver onNewIntent.
		controller.pause().newIntent(started).resume(); // the system's delivery to the app's task on top
		until(() -> root() instanceof FragmentV4_ServiceLoginWebView, 10);
		assertTrue(String.valueOf(root()), root() instanceof FragmentV4_ServiceLoginWebView);
		WebView page = activity.findViewById(R.id.webPage);
		// The same login URL as on first sign-in, built from the backend base and the service
		// key's path.
		assertEquals(HostApplication.backend + "/services/facebook/login", shadowOf(page).getLastLoadedUrl());
		StartApp.signIn(activity, "facebook", "100001");
		// Success is the stored account being logged in again, so the wait is on that flag rather
		// than on a screen.
		until(() -> storage.getAccount("100001", "facebook").isLoggedIn(), 10);
		assertTrue(storage.getAccount("100001", "facebook").isLoggedIn());
	}

	/** Onboarding scan, then the apps list's button, the picker's Facebook row and the sign-in page. */
	private void addFacebook() throws Exception {
		// setup runs create, start and resume, so the views exist for the taps below.
		controller = Robolectric.buildActivity(MP4Activity.class).setup();
		activity = controller.get();
		waitFor(1);
		tap(activity.findViewById(R.id.scan_now));
		// The online-services button appears only once onboarding's scan has finished and the apps
		// list is up; 20 allows 300 checks.
		until(() -> activity.findViewById(R.id.ScanOnlineServices) != null, 20);
		tap(activity.findViewById(R.id.ScanOnlineServices));
		// Opens the login web view for that service's row in the picker.
		tap(StartApp.find(activity.findViewById(R.id.list_social_apps), "Protect my Facebook profile", true));
		until(() -> root() instanceof FragmentV4_ServiceLoginWebView, 10);
		assertTrue(String.valueOf(root()), root() instanceof FragmentV4_ServiceLoginWebView);
		WebView page = activity.findViewById(R.id.webPage);
		assertEquals(HostApplication.backend + "/services/facebook/login", shadowOf(page).getLastLoadedUrl());
		StartApp.signIn(activity, "facebook", "100001");
		// the scan, then the new account's scan animation (10 s), then the apps list
		until(() -> root() instanceof FragmentV4_AppsList, 30);
		// One more second for the list's rows to bind before the tests read them.
		waitFor(1);
	}

	/** Lets the app run until the condition holds, for that long at most. */
	private static void until(Callable<Boolean> condition, int seconds) throws Exception {
		// Runs at most seconds × 15 checks with waitFor(0.2) after each failed one, so 10 allows
		// 150 checks. It returns without failing when time runs out, so callers assert the
		// condition themselves.
		for (int i = 0; i < seconds * 15 && !condition.call(); i++)
			waitFor(0.2);
	}

	/**
	 * The fragment in RootFrame is the current screen; null while no screen has been placed.
	 */
	private Fragment root() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
	}

	private List<String> shownApps() {
		List<String> names = new ArrayList<>();
		RecyclerView list = activity.findViewById(R.id.list_apps);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.Label_AppName);
			// Rows without the name label are skipped instead of failing.
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	/** Clicks the view or its nearest clickable parent, as a tap would. */
	private static void tap(View view) throws InterruptedException {
		// Stops at the first clickable view or at the top of the hierarchy, whichever comes first.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		// One second after each tap lets posted fragment transactions run before the next lookup.
		waitFor(1);
	}

	private static Notification loginExpired(NotificationManager notifications) {
		// Returns the first notification whose ticker text names the service, or null when none is
		// posted.
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			if (String.valueOf(notification.tickerText).contains("Facebook"))
				return notification;
		return null;
	}
}
