/*
 * Checks the notifications a scan posts and the screens their taps open. The first test stores a
 * logged-in Facebook account off the main thread and changes the installed apps. It then runs the
 * online scan task directly and collects the non-foreground notifications by their big text until
 * three kinds appear. The second test calls V4_NotificationManager's notify methods directly for
 * the kinds no scan here brings. Taps send the notification's PendingIntent and read the started
 * intent through nextStartedActivity and StartApp.top(). Storage writes go through offMainThread,
 * and the app ids compared come from the Android account's stored apps.
 */
package com.syvatro.mypermissions;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.apps.NativeAppsReceiver;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_Account;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.v4.activities.MP4NotificationActivity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_Notifications;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;
import com.syvatro.mypermissions.v4.ui.notifications.FragmentV4_AppWithAlternatives;
import com.syvatro.mypermissions.v4.ui.notifications.FragmentV4_UninstallUnsafeApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a scan finds is posted as notifications (by the bridge's callbacks and the scan task's
 * listener), and a tap goes back through V4_NotificationReceiver to its handler, which opens the screen.
 */
public class NotificationsTest extends AppTest {

	@Test
	public void scanPostsNotificationsAndTapsOpenTheirScreens() throws Exception {
		StartApp.installApps("com.example.notes=Notes:READ_EXTERNAL_STORAGE");
		launch();
		scanAndroid();
		// a Facebook account that was logged in and scanned, whose session the stand-in no longer knows
		final JS_Account facebook = manager(V4_StorageManager.class).getGson().fromJson(
				"{serviceKey:'facebook',userId:'100001',originalUserId:'100001',niceName:'Dana Tester'}", JS_Account.class);
		// Insert, set the flags, then update by id, all on another thread; the account ends up
		// stored as logged in and scanned.
		offMainThread(new Runnable() {
			@Override
			public void run() {
				DB_Account account = manager(V4_StorageManager.class).insertOrUpdateAccount(facebook);
				account.setIsLoggedIn(true);
				account.setHasScanned(true);
				manager(V4_StorageManager.class).insertOrUpdateAccountById(account);
			}
		});
		// The installed set is replaced: camera is new, and notes now also asks for READ_CONTACTS.
		StartApp.installApps("com.example.camera=Camera:CAMERA;com.example.notes=Notes:READ_EXTERNAL_STORAGE,READ_CONTACTS");
		// Only the camera's ADDED broadcast is delivered here.
		new NativeAppsReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.camera")));
		// the background scan of the accounts (its connectivity probe reaches the stand-in)
		manager(TaskSchedulerManager.class).executeTask(new OnlineBaseScanTask());
		// Keyed by big text, so repeated polls overwrite the same entries and each kind can be
		// looked up by its sentence.
		Map<String, Notification> posted = new HashMap<>();
		waitUntil(() -> {
			// what the scan found, beside the background scan's own notification
			for (Notification notification : shadowOf(notificationManager()).getAllNotifications())
				if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0)
					posted.put(String.valueOf(notification.extras.get(Notification.EXTRA_BIG_TEXT)), notification);
			// Polling stops once three kinds are seen; the assertion below then requires exactly
			// three.
			return posted.size() >= 3;
		});
		assertEquals(posted.keySet().toString(), 3, posted.size());
		Notification newApp = posted.get("Camera was installed. Check what it can access.");
		Notification newPermissions = posted.get("Notes asks for new permissions.");
		Notification loginExpired = posted.get("Dana Tester: your Facebook login has expired. Tap to log in again.");
		assertNotNull(posted.keySet().toString(), newApp);
		assertNotNull(posted.keySet().toString(), newPermissions);
		assertNotNull(posted.keySet().toString(), loginExpired);

		// appDetailsOpenedBy returns the Key_AppDBId argument of the opened details screen,
		// compared with the stored app's db id.
		assertEquals(appId("com.example.camera"), appDetailsOpenedBy(newApp, V4_Notifications.NewAppWithoutAlternatives));
		assertEquals(appId("com.example.notes"), appDetailsOpenedBy(newPermissions, V4_Notifications.AppAccessNewPermissions));
		// the login-expired tap opens the service picker on that account (the picker itself is OnlineServicesTest's)
		Intent opened = tap(loginExpired);
		// The intent carries the notification type as its ordinal and the expired account's db id,
		// looked up again by user id and service key.
		assertEquals(V4_Notifications.LoginExpired.ordinal(), opened.getIntExtra("Key_NotificationType", -1));
		assertEquals(manager(V4_StorageManager.class).getAccount("100001", "facebook").getDbId(),
				opened.getLongExtra("Key_LoginExpiredAccountDbId", -1));
	}

	/** The notifications no scan of the stand-in's accounts brings: safer alternatives, mandatory upgrade, live protection; and Trust. */
	@Test
	public void otherNotificationsOpenTheirScreens() throws Exception {
		StartApp.installApps("com.example.notes=Notes:READ_EXTERNAL_STORAGE;com.example.flashlight=Flashlight:CAMERA");
		launch();
		scanAndroid();
		final V4_NotificationManager notifications = manager(V4_NotificationManager.class);
		// Read on the test thread; only writes are moved off the main thread.
		final DB_App notes = manager(V4_StorageManager.class).getAppBy(appId("com.example.notes"));
		final DB_App flashlight = manager(V4_StorageManager.class).getAppBy(appId("com.example.flashlight"));

		// a new app with safer alternatives, and a safer alternative of an unsafe app installed
		offMainThread(new Runnable() {
			@Override
			public void run() {
				notifications.notifyAppsWithAlternatives(notes);
			}
		});
		// notificationScreen takes the next started intent and the fragment in the top activity's
		// RootFrame.
		assertTrue(notificationScreen() instanceof FragmentV4_AppWithAlternatives);
		offMainThread(new Runnable() {
			@Override
			public void run() {
				notifications.notifyUninstallUnsafeApp(new V4_NotificationManager.UninstallUnsafeAppModel(flashlight, notes));
			}
		});
		assertTrue(notificationScreen() instanceof FragmentV4_UninstallUnsafeApp);

		notifications.notifyUpgradeMandatory();
		// The upgrade tap opens a screen in the store app's package, com.android.vending.
		assertEquals("com.android.vending", tap(shadowOf(notificationManager()).getAllNotifications().get(0)).getComponent().getPackageName());
		// Cleared so get(0) below reads the next notification posted.
		notificationManager().cancelAll();

		notifications.notifyLiveProtectionEnabled();
		Notification liveProtection = shadowOf(notificationManager()).getAllNotifications().get(0);
		// FLAG_NO_CLEAR keeps the notification out of the user's clear-all.
		assertTrue(String.valueOf(liveProtection.flags), (liveProtection.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(V4_Notifications.LiveProtection.ordinal(), tap(liveProtection).getIntExtra("Key_NotificationType", -1));
		notificationManager().cancelAll();

		// Trust on the notification of a single new app
		offMainThread(new Runnable() {
			@Override
			public void run() {
				notifications.notifyNewApps(flashlight);
			}
		});
		Notification newApp = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals("TRUST", String.valueOf(newApp.actions[0].title));
		// Sends the first action's PendingIntent as a press of its button would.
		newApp.actions[0].actionIntent.send();
		waitFor(1);
		assertTrue(manager(V4_StorageManager.class).getAppBy(appId("com.example.flashlight")).isTrusted());
		// After Trust, the app is stored as trusted and no notification remains.
		assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
	}

	/** The first Android scan, as the onboarding scan screen starts it. */
	private static void scanAndroid() throws Exception {
		manager(ScriptManager.class).scanServices(new BridgeListenerImpl() {
		}, new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
		// Polls for up to 30 s until the runtime manager reports the Android scan done.
		waitUntil(() -> manager(V4_RuntimeManager.class).hasAndroidScanned());
	}

	/** Lets the app work until the condition holds, for at most 30 seconds. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 60 steps of 0.5 s give 30 s. On timeout it returns quietly, so callers assert
		// afterwards.
		for (int i = 0; i < 60 && !condition.call(); i++)
			waitFor(0.5);
	}

	private static <T extends BaseManager> T manager(Class<T> type) {
		return BaseApplicationHelper.getInstance().getManager(type);
	}

	/** Storage writes refuse the main thread: the scripts and tasks that make them run on others. */
	private static void offMainThread(Runnable action) throws InterruptedException {
		Thread thread = new Thread(action);
		thread.start();
		// Joined before waitFor, so the write has finished and main-thread work it posted runs
		// before the test checks.
		thread.join();
		waitFor(1);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static long appId(String packageName) {
		// [0] throws if no Android account is stored yet, so callers scan first.
		DB_Account android = manager(V4_StorageManager.class).getAccounts(new DB_AccountQueryBuilder().setServices(ServiceType.Android))[0];
		return manager(V4_StorageManager.class).getAppBy(android, packageName).getDbId();
	}

	/** Taps the notification and returns the screen its handler started. */
	private static Intent tap(Notification notification) throws Exception {
		// The tap is the content PendingIntent sent directly; one second lets the handler start
		// its screen.
		notification.contentIntent.send();
		waitFor(1);
		Intent started = nextStartedActivity();
		assertNotNull("nothing opened", started);
		return started;
	}

	/** Taps the notification and returns the id of the app whose details the screen it opens shows. */
	private static long appDetailsOpenedBy(Notification notification, V4_Notifications type) throws Exception {
		Intent opened = tap(notification);
		assertEquals(type.ordinal(), opened.getIntExtra("Key_NotificationType", -1));
		// The details fragment is found in the top activity by the tag made from its simple class
		// name.
		Fragment details = StartApp.top().getSupportFragmentManager().findFragmentByTag(FragmentV4_AppDetails.class.getSimpleName());
		assertNotNull(String.valueOf(StartApp.top().getSupportFragmentManager().getFragments()), details);
		return details.getArguments().getLong("Key_AppDBId");
	}

	/** The screen of the MP4NotificationActivity a handler opened. */
	private static Fragment notificationScreen() {
		assertNotNull("nothing opened", nextStartedActivity());
		// The handler must have opened an MP4NotificationActivity; its screen is the fragment in
		// RootFrame.
		assertTrue(String.valueOf(StartApp.top()), StartApp.top() instanceof MP4NotificationActivity);
		return StartApp.top().getSupportFragmentManager().findFragmentById(R.id.RootFrame);
	}
}
