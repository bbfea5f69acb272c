package com.syvatro.mypermissions;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;

import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.upgrade.FragmentV4_UpgradeMandatory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import host.HostApplication;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once the bridge has said this version must upgrade, the app in front shows only the way to the store, and its
 * notification reminds the user as days pass. The app reads the device's clock, as in the start command.
 */
@Config(instrumentedPackages = "com.syvatro.")
public class UpgradeMandatoryTest extends AppTest {

	/** The stand-in serves a bridge written for a newer bridge version than the app's. */
	@BeforeClass
	public static void newerBridge() {
		System.setProperty("upgradeMandatory", "true");
		HostApplication.deviceClock = true;
	}

	@AfterClass
	public static void clear() {
		System.clearProperty("upgradeMandatory");
		HostApplication.deviceClock = false;
	}

	@Test
	public void appShowsOnlyTheUpgradeToTheStore() throws Exception {
		MP4Activity activity = launch();
		for (int i = 0; i < 20 && !activity.getManager(UpgradeManager.class).isUpgradeMandatory(); i++)
			waitFor(0.5); // the bridge runs during the start
		StartApp.shown.get(0).pause().resume(); // the user comes back to the app
		waitFor(0.5);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_UpgradeMandatory);

		activity.onBackPressed();
		waitFor(0.5);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_UpgradeMandatory);

		activity.findViewById(R.id.UpgradeButton).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.syvatro.mypermissions"));
	}

	@Test
	public void thirdReminderStaysOnTheScreen() throws Exception {
		MP4Activity activity = launch();
		for (int i = 0; i < 20 && !activity.getManager(UpgradeManager.class).isUpgradeMandatory(); i++)
			waitFor(0.5); // the bridge posts the first reminder during the start
		// the next two come as the policy's interval passes each time
		long interval = activity.getManager(V4_PreferencesManager.class).notificationsPolicy.get().getUpgradeMandatoryInterval();
		for (int reminder = 2; reminder <= 3; reminder++) {
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + interval + 60000);
			activity.getManager(V4_NotificationManager.class).notifyUpgradeMandatory();
			waitFor(1);
		}
		Notification reminder = shownNotification(activity, R.string.V4_Notification_UpgradeMandatory_Title);
		assertTrue((reminder.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}
}
