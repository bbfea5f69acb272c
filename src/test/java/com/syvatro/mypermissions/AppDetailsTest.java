/*
 * Robolectric tests that scan the test device's installed apps, open one app's details from the
 * list and check what the screen shows. Shared helpers from AppsListTest and ScanTest tap views,
 * read text, send package broadcasts and reach managers. waitFor(1) follows each tap so that the
 * resulting fragment change or dialog is in place before the checks.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.StartApp;

import static com.syvatro.mypermissions.AppsListTest.tap;
import static com.syvatro.mypermissions.AppsListTest.text;
import static com.syvatro.mypermissions.AppsListTest.withText;
import static com.syvatro.mypermissions.ScanTest.manager;
import static com.syvatro.mypermissions.ScanTest.packageBroadcast;
import static com.syvatro.mypermissions.ScanTest.rescan;
import static com.syvatro.mypermissions.ScanTest.scanDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app's details: info and risk, permissions by category, safer alternatives, the help dialog. */
public class AppDetailsTest extends AppTest {

	@Test
	public void detailsOfAnApp() throws Exception {
		MP4Activity activity = scanDevice().get();
		tap(withText(activity.findViewById(R.id.list_apps), "Chat"));
		waitFor(1);

		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
		// The message names the actual fragment if it is not the details one.
		assertTrue(String.valueOf(root), root instanceof FragmentV4_AppDetails);
		assertEquals("Chat", text(activity, R.id.Label_AppName));
		assertEquals("Communication", text(activity, R.id.Label_AppCategory));
		assertEquals("Very high risk", text(activity, R.id.AppRiskLabelBottom));

		tap(withText(activity.findViewById(R.id.fragment_permissions_list), "Pictures and files"));
		waitFor(1);
		// Only the expanded category's list is visible, which shownPermissions relies on to pick
		// it.
		assertEquals("• Record audio\n• Take pictures and videos", shownPermissions(activity));

		tap(activity.findViewById(R.id.Button_Help));
		waitFor(1);
		assertTrue(activity.findViewById(R.id.Trust_Body).isShown());
		assertFalse(activity.findViewById(R.id.Distrust_Body).isShown());
		tap(activity.findViewById(R.id.ButtonDialog_OK));
		waitFor(1);
		// Once OK closes the dialog its views leave the hierarchy, so the lookup returns null.
		assertTrue(activity.findViewById(R.id.Trust_Body) == null);

		// the safer apps of its category; one opens in the store, with the campaign, and is kept as the app's trigger
		tap(withText(activity.findViewById(R.id.fragment_similar_apps), "Quiet Chat"));
		waitFor(1);
		// The next activity the application started should be the store link for the tapped
		// alternative.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The referrer query parameter carries the campaign name.
		assertTrue(store.getDataString(), store.getDataString().contains("id=com.example.quietchat&referrer=")
				&& store.getData().getQueryParameter("referrer").contains("utm_campaign=MyPermissionsSafeAppRecommendation"));
		DB_App chat = null;
		// Looks through every stored app for the chat one; if it is missing, chat stays null and
		// the last assertion throws.
		for (DB_App app : manager(V4_StorageManager.class).getAllApps())
			if (app.getAppId().equals("com.example.chat"))
				chat = app;
		assertEquals("[com.example.quietchat]", Arrays.toString(chat.getAlternativeTriggers()));
	}

	@Test
	public void newPermissionsAreMarked() throws Exception {
		MP4Activity activity = scanDevice().get();
		// Reinstalls Notes with READ_CONTACTS and CAMERA; the replace broadcast and the rescan
		// make the change known, and the assertion below expects only Read your contacts under
		// New.
		StartApp.installApps("com.example.notes=Notes:READ_CONTACTS,CAMERA");
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes");
		rescan();
		shadowOf(activity).clickMenuItem(R.id.MenuItem_NewPermissionsList);
		waitFor(1);
		tap(withText(activity.findViewById(R.id.list_apps), "Notes"));
		waitFor(1);

		tap(withText(activity.findViewById(R.id.fragment_permissions_list), "Inbox and contacts"));
		waitFor(1);
		// Non-breaking spaces indent each permission under the New heading.
		assertEquals("New:\n\u00a0\u00a0• Read your contacts", shownPermissions(activity));
	}

	/** The permissions of the expanded category. */
	private static String shownPermissions(MP4Activity activity) {
		RecyclerView categories = (RecyclerView) activity.findViewById(R.id.RecyclerPermissionsList);
		// Only laid-out children are counted; the first visible permissions text is returned
		// trimmed, and null means no category is expanded.
		for (int i = 0; i < categories.getChildCount(); i++) {
			TextView permissions = (TextView) categories.getChildAt(i).findViewById(R.id.permissions);
			if (permissions.isShown())
				return permissions.getText().toString().trim();
		}
		return null;
	}
}
