/*
 * Exercises the rate card and the bug report. launchWithRateCard installs enough apps, stores
 * three revokes and runs the first scan, then scrolls the list until the card's row is laid out.
 * The card's yes and no paths lead to the store page or to a feedback email. launchScanned stores
 * a scanned Android account off the main thread before launch, so the settings fragment can be
 * opened at once. emailSent unwraps the chooser intent and checks the fields shared by every
 * feedback email. The activity field links each launch helper to the checks after it.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.sideMenu.FragmentV4_Settings;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Feedback and rating: the rate card in the apps list opens the store or the feedback email (V4_RuntimeManager.sendFeedback
 * through FeedbackManager), and the settings' bug report shares the database and logs by that email through the FileProvider.
 */
public class FeedbackTest extends AppTest {

	/**
	 * Set by launchWithRateCard or launchScanned; emailSent reads its subject string through it.
	 */
	private MP4Activity activity;

	@Test
	public void rateCardOpensTheStore() throws Exception {
		View card = launchWithRateCard();
		// The card holds a question view and two answer views, each with yes and no buttons: yes
		// then yes leads to the store, no then yes to the email.
		card.findViewById(R.id.question).findViewById(R.id.yes).performClick();
		waitFor(1);
		card.findViewById(R.id.answer_yes).findViewById(R.id.yes).performClick();
		waitFor(1);
		Intent store = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.syvatro.mypermissions", store.getDataString());
		// Taking the store path records that the rate card was seen.
		assertTrue(prefs().seenRateCard.get());
	}

	@Test
	public void rateCardSendsFeedback() throws Exception {
		View card = launchWithRateCard();
		card.findViewById(R.id.question).findViewById(R.id.no).performClick();
		waitFor(1);
		card.findViewById(R.id.answer_no).findViewById(R.id.yes).performClick();
		waitFor(1);
		Intent email = emailSent();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The feedback body carries an app version line.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: "));
	}

	@Test
	public void bugReportSharesDatabaseAndLogs() throws Exception {
		launchScanned();
		FragmentV4_Settings settings = new FragmentV4_Settings();
		activity.getFragmentController().replaceFragment(settings, R.id.RootFrame, true, null);
		waitFor(1);
		// The row is added on debug builds only, and MiniCy.isDebug() is false in every build here: its handler runs
		// with the row in the list.
		Field field = FragmentV4_Settings.class.getDeclaredField("menuItems");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<BaseMenuNode> rows = (List<BaseMenuNode>) field.get(settings);
		rows.add(new MenuNode(FragmentV4_Settings.MenuId_SendBugReport, -1, "Bug report"));
		settings.onItemClicked(null, null, rows.size() - 1);
		waitFor(1);

		Intent email = emailSent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment is served through the app's FileProvider authority.
		assertEquals("com.syvatro.mypermissions.fileprovider", attachments.get(0).getAuthority());
		// the file the provider serves under that address (Robolectric's provider can't open it on this JVM)
		File report = new File(new File(activity.getCacheDir(), "debug-output"), attachments.get(0).getLastPathSegment());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(report))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				entries.add(entry.getName());
		}
		// The database comes first and at least one log file after it.
		assertEquals("new-mypermissions.db", entries.get(0));
		assertTrue(String.valueOf(entries), entries.size() > 1 && entries.get(1).startsWith("MP4-Log-"));
	}

	/** The email the app handed to the system's chooser, checked for the feedback address and subject. */
	private Intent emailSent() {
		Intent chooser = nextStartedActivity();
		// The chooser wraps the actual email intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		// Only the first recipient is checked.
		assertEquals("feedback@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.V4_Feedback_Subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		return email;
	}

	/**
	 * Runs the first device scan over enough apps for the list to hold the rate card (its place is the fifth row), after
	 * the user revoked as many apps as the card waits for; gives the card.
	 */
	private View launchWithRateCard() throws Exception {
		// Two more apps than DEVICE_APPS make the list long enough to hold the card.
		StartApp.installApps(StartApp.DEVICE_APPS + ";com.example.maps=Maps:ACCESS_FINE_LOCATION;com.example.radio=Radio:RECORD_AUDIO");
		// Written before launch so the first list built already includes the card.
		prefs().revokeCounts.set(3);
		activity = launch();
		// The scan button starts the first scan; polling goes on for up to 30 s until RootFrame
		// shows the apps list.
		activity.findViewById(R.id.scan_now).performClick();
		for (int i = 0; i < 300 && !(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_AppsList); i++)
			waitFor(0.1);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_apps);
		// RecyclerView only has children for rows laid out, so it scrolls to position 4 first. The
		// card is then found by its answer_yes view, which app rows lack.
		list.scrollToPosition(4);
		waitFor(1);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.answer_yes) != null)
				return list.getChildAt(i);
		throw new AssertionError("no rate card in the list");
	}

	/** Launches the app as it opens once the device scan was done (the Android account stored as scanned). */
	private void launchScanned() throws Exception {
		// The account is written on a separate thread and joined before launch, because storage
		// writes refuse the main thread.
		Thread store = new Thread(new Runnable() {
			@Override
			public void run() {
				DB_Account android = new DB_Account("android", ServiceType.Android.getKey());
				android.setHasScanned(true);
				MiniCyBuilder.getInstance().getManager(V4_StorageManager.class).insertOrUpdateAccountByValues(android);
			}
		});
		store.start();
		store.join();
		// Set beforehand, so the app starts as it would after that dialog was already shown.
		prefs().shownDashboardBuyDialog.set(true);
		activity = launch();
	}

	private static V4_PreferencesManager prefs() {
		return MiniCyBuilder.getInstance().getManager(V4_PreferencesManager.class);
	}
}
