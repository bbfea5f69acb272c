/*
 * Checks the side menu, the accounts grid inside it and the settings screen, starting from an app
 * whose device scan is recorded as done. launchScanned writes accounts into storage on a separate
 * thread, signs them in, launches the app and sets the activity field that every helper reads, so
 * it must come first in each test. The helpers open the drawer through the toolbar's navigation
 * button and find menu rows and settings radios by their label text. They let time pass with the
 * decor view drawn at each step, so drawer and grid animations finish before a check.
 */
package com.syvatro.mypermissions;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Subscribe;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.sideMenu.FragmentV4_Settings;
import com.syvatro.mypermissions.v4.ui.webView.FragmentV4_WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu and the settings, from the apps list that the app opens once the device was scanned. */
public class SideMenuTest extends AppTest {

	/**
	 * Null until launchScanned runs; every helper below dereferences it.
	 */
	private MP4Activity activity;

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		launchScanned();
		// Each row holds the menu title, the fragment class expected in RootFrame and, for web
		// pages, the URL its WebView must have loaded last; rows of two entries skip the URL
		// check.
		String[][] items = {{"Protect an account", FragmentV4_ServicePicker.class.getName()},
				{"Help", FragmentV4_WebView.class.getName(), "https://vendor.example/faq?locale=en&ismobile=t&android=t"},
				{"Settings", FragmentV4_Settings.class.getName()},
				{"About", FragmentV4_WebView.class.getName(), "https://vendor.example/whoweare?locale=en&ismobile=t&android=t"}};
		for (String[] item : items) {
			tapMenuItem(item[0]);
			Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
			// The title is the failure message, so a mismatch names the item that opened the wrong
			// screen.
			assertEquals(item[0], item[1], screen.getClass().getName());
			if (item.length > 2)
				assertEquals(item[2], shadowOf((WebView) screen.getView().findViewById(R.id.webPage)).getLastLoadedUrl());
			// Back returns to the apps list before the next item, and the frames let the drawer
			// finish closing, so openMenu's own open check holds on the next round.
			activity.onBackPressed();
			frames(0.6);
		}

		// Clean clears the service filter and shows the whole apps list.
		V4_RuntimeManager runtime = MiniCyBuilder.getInstance().getManager(V4_RuntimeManager.class);
		// A filter is set first so that tapping My apps has one to clear.
		runtime.setFilterBy(ServiceType.Facebook);
		frames(0.6);
		tapMenuItem("My apps");
		assertNull(runtime.getFilterService());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_AppsList);

		// Upgrade, for a user who is no partner, asks for the subscription over the menu, which stays open.
		tapMenuItem("Upgrade");
		// The message is the fragment actually found in DialogFrame, printed as text, which is
		// "null" when there is none.
		assertTrue(String.valueOf(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame)),
				activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void accountsGridFiltersTheList() throws Exception {
		// launchScanned adds one signed-in account of this service next to the Android one, so the
		// grid has a second tile to tap.
		launchScanned(ServiceType.Facebook);
		openMenu();
		View grid = activity.findViewById(R.id.Recycler_Accounts);
		((ViewGroup) grid).getChildAt(1).performClick();
		// waitFor lets the filter change reach the manager; the frames after the check let the
		// drawer's closing play out.
		waitFor(1);
		V4_RuntimeManager runtime = MiniCyBuilder.getInstance().getManager(V4_RuntimeManager.class);
		assertEquals(ServiceType.Facebook, runtime.getFilterService());
		frames(0.6);
		assertFalse("a filter change closes the menu", ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

		openMenu();
		// SelectAllAccounts, tapped while the filter is set, must clear it back to null.
		activity.findViewById(R.id.SelectAllAccounts).performClick();
		waitFor(1);
		assertNull(runtime.getFilterService());
	}

	@Test
	public void accountsGridShowsItsOtherRowsOnItsButton() throws Exception {
		// These are stored before launchScanned, so all of the service's ids exist and are signed
		// in when the start scan runs; launchScanned then adds id 100001.
		storeSignedIn(ServiceType.Facebook, "100002", "100003", "100004");
		launchScanned(ServiceType.Facebook); // five accounts: a row of four and one more
		openMenu();
		View grid = activity.findViewById(R.id.Recycler_Accounts);
		// Height with the grid collapsed; the first button click must grow it, and the second must
		// bring it back to exactly this height.
		int oneRow = grid.getHeight();

		activity.findViewById(R.id.ShowMoreAccountsButton).performClick();
		frames(0.2);
		assertTrue("the button shows the second row", grid.getHeight() > oneRow);
		activity.findViewById(R.id.ShowMoreAccountsButton).performClick();
		frames(0.2);
		assertEquals(oneRow, grid.getHeight());
	}

	@Test
	public void notificationPolicySavedAndScanRescheduled() throws Exception {
		launchScanned();
		tapMenuItem("Settings");
		V4_PreferencesManager prefs = MiniCyBuilder.getInstance().getManager(V4_PreferencesManager.class);

		// Group 0 holds the notifications policy and group 1 the recommendation policy, as the
		// checks below show; touch sends a down and up pair through dispatchTouchEvent rather than
		// calling performClick.
		View onceAWeek = radio("Once a week", 0);
		touch(onceAWeek);
		waitFor(1);
		assertEquals(NotificationPolicy.OnceAWeek, prefs.notificationsPolicy.get());
		assertTrue("the radio shows the saved policy", ((CheckBox) onceAWeek.findViewById(R.id.Ratio_CheckBox)).isChecked());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Stays 0 if no alarm carries the scan task's class name, which fails the assertion; with
		// several matches the last one found wins, and the check allows 60000 ms either way for
		// the time between rescheduling and reading the clock.
		long scanAt = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (OnlineBaseScanTask.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("TaskClassType")))
				scanAt = alarm.getTriggerAtMs();
		// (the scheduler counts elapsed time as BaseManager.elapsedTimeMillis does)
		assertEquals("the online scan is rescheduled to the policy's interval",
				BaseManager.elapsedTimeMillis() + NotificationPolicy.OnceAWeek.getScanInterval(false), scanAt, 60000);

		// Changing the second group must leave the first group's saved policy as it was.
		touch(radio("Never", 1));
		waitFor(1);
		assertEquals(NotificationPolicy.Never, prefs.recommendationPolicy.get());
		assertEquals(NotificationPolicy.OnceAWeek, prefs.notificationsPolicy.get());
	}

	/** Launches the app as it opens once the device scan was done (the Android account stored as scanned), with no apps. */
	private void launchScanned(final ServiceType... more) throws Exception {
		// Joining this thread before anything else means the Android account is stored before
		// launch() starts the app.
		Thread store = new Thread(new Runnable() {
			@Override
			public void run() {
				MiniCyBuilder.getInstance().getManager(V4_StorageManager.class).insertOrUpdateAccountByValues(account(ServiceType.Android, "user@android"));
			}
		});
		store.start();
		store.join();
		// Each extra service gets one account, with the id 100001.
		for (ServiceType service : more)
			storeSignedIn(service, "100001");
		// Set before launch, so the app's start already reads it as true.
		MiniCyBuilder.getInstance().getManager(V4_PreferencesManager.class).shownDashboardBuyDialog.set(true);
		activity = launch();
		waitFor(1);
	}

	/** Stores the service's accounts as scanned, and signs them in on its page: the background scan at the start finds them signed in. */
	private static void storeSignedIn(final ServiceType service, final String... userIds) throws Exception {
		// Accounts are stored on a joined thread first, and only then is each id signed in on the
		// service's page.
		Thread store = new Thread(() -> {
			for (String userId : userIds)
				MiniCyBuilder.getInstance().getManager(V4_StorageManager.class).insertOrUpdateAccountByValues(account(service, userId));
		});
		store.start();
		store.join();
		for (String userId : userIds)
			ScannedAppsTest.signIn(service, userId);
	}

	/**
	 * Keyed by the service's key, and flagged as both logged in and scanned.
	 */
	private static DB_Account account(ServiceType service, String userId) {
		DB_Account account = new DB_Account(userId, service.getKey());
		account.setIsLoggedIn(true);
		account.setHasScanned(true);
		return account;
	}

	/** Taps the toolbar's hamburger and lets the drawer slide open. */
	private void openMenu() throws Exception {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.app_toolbar);
		// The navigation button is found by matching each child's content description to the
		// toolbar's navigation description; every matching child is clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getNavigationContentDescription().equals(toolbar.getChildAt(i).getContentDescription()))
				toolbar.getChildAt(i).performClick();
		frames(0.6);
		// Checked here so that a menu which failed to open is reported at the tap, not at a later
		// lookup.
		assertTrue("the hamburger opens the menu", ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
	}

	private void tapMenuItem(String title) throws Exception {
		openMenu();
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.Recycler_MenuList);
		// Only rows that have a title view are compared, and the text must match as a whole
		// through contentEquals.
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView label = (TextView) menu.getChildAt(i).findViewById(R.id.title);
			if (label != null && title.contentEquals(label.getText())) {
				menu.getChildAt(i).performClick();
				frames(0.6);
				return;
			}
		}
		// Reached when no row carries that exact title.
		throw new AssertionError("no menu item " + title);
	}

	/** The settings' radio row with that title in the n-th policy group. */
	private View radio(String title, int group) {
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.Recycler_SettingsList);
		// seen counts only rows that contain a Ratio_CheckBox, and seen++ compares before adding:
		// for group 1, the first such row is skipped with seen at 0 and the second matches with
		// seen at 1. If the matched row has no radio with the title, the search goes on, but no
		// later row can match, so it throws.
		for (int i = 0, seen = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.Ratio_CheckBox) != null && seen++ == group) {
				ViewGroup radios = (ViewGroup) list.getChildAt(i);
				for (int r = 0; r < radios.getChildCount(); r++)
					if (title.contentEquals(((TextView) radios.getChildAt(r).findViewById(R.id.Title_Label)).getText()))
						return radios.getChildAt(r);
			}
		throw new AssertionError("no radio " + title);
	}

	/** A finger's tap on the view: down, then up. */
	private static void touch(View view) {
		// Both events share the down time now; the up event comes 50 ms later, at point (1, 1)
		// inside the view.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Waits as waitFor does, with the screen drawn at each step as a display would, so animations (the drawer's) play out. */
	private void frames(double seconds) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
		// laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Runs seconds * 20 steps of 0.05 s each: 0.6 gives 12 steps and 0.2 gives 4.
		for (int i = 0; i < seconds * 20; i++) {
			waitFor(0.05);
			root.draw(canvas);
		}
	}
}
