/*
 * Trusts and distrusts apps after a full device scan, from the details screen and from a selection
 * in the list, then reads the result in two ways: the names left in the list, and the total and
 * trusted counts from storage. Trusted apps leave the main list and show under the trusted-apps
 * menu item. Helpers from AppsListTest and ScanTest find rows by their text, tap them and list the
 * app names shown.
 */
package com.syvatro.mypermissions;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.syvatro.mypermissions.AppsListTest.tap;
import static com.syvatro.mypermissions.AppsListTest.withText;
import static com.syvatro.mypermissions.ScanTest.listedApps;
import static com.syvatro.mypermissions.ScanTest.manager;
import static com.syvatro.mypermissions.ScanTest.scanDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trust from an app's details, and trust and distrust by selecting apps in the list. */
public class TrustTest extends AppTest {

	@Test
	public void trustFromDetails() throws Exception {
		MP4Activity activity = scanDevice().get();
		// Tapping the row opens that app's details.
		tap(withText(activity.findViewById(R.id.list_apps), "Chat"));
		waitFor(1);

		tap(activity.findViewById(R.id.Button_Trust));
		waitFor(1);
		assertEquals("1 app trusted", ShadowToast.getTextOfLatestToast());
		// Trusting returns to the apps list, which no longer shows Chat.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_AppsList);
		assertEquals("[Flashlight, MyPermissions, Notes]", listedApps(activity));
		// Four Android apps in all, one of them now trusted.
		assertEquals("4 apps, 1 trusted", protection());
		shadowOf(activity).clickMenuItem(R.id.MenuItem_TrustedAppsList);
		waitFor(1);
		assertEquals("[Chat]", listedApps(activity));
	}

	@Test
	public void trustAndDistrustBySelection() throws Exception {
		MP4Activity activity = scanDevice().get();
		longTap(activity, "Chat");
		// While selecting, a plain tap adds Flashlight to the selection begun by the long press.
		tap(withText(activity.findViewById(R.id.list_apps), "Flashlight"));
		waitFor(1);
		// TRUST is searched for in the whole window rather than in the list, since it is not a
		// list row.
		tap(withText(activity.getWindow().getDecorView(), "TRUST"));
		waitFor(1);
		assertEquals("2 apps trusted", ShadowToast.getTextOfLatestToast());
		assertEquals("[MyPermissions, Notes]", listedApps(activity));
		assertEquals("4 apps, 2 trusted", protection());

		shadowOf(activity).clickMenuItem(R.id.MenuItem_TrustedAppsList);
		waitFor(1);
		assertEquals("[Chat, Flashlight]", listedApps(activity));
		longTap(activity, "Flashlight");
		// DISTRUST on the one-app selection in the trusted list takes Flashlight out, leaving Chat
		// as the only trusted app.
		tap(withText(activity.getWindow().getDecorView(), "DISTRUST"));
		waitFor(1);
		assertEquals("1 app no longer trusted", ShadowToast.getTextOfLatestToast());
		assertEquals("[Chat]", listedApps(activity));
		assertEquals("4 apps, 1 trusted", protection());
	}

	/** Long-presses the list row that shows the name, which starts selecting apps. */
	private static void longTap(MP4Activity activity, String name) throws Exception {
		View view = withText(activity.findViewById(R.id.list_apps), name);
		// Climbs from the label to the view whose parent is the RecyclerView, the row itself, and
		// long-presses that row.
		while (!(view.getParent() instanceof RecyclerView))
			view = (View) view.getParent();
		view.performLongClick();
		waitFor(1);
	}

	/** The protection counts of the phone's apps, as the storage gives them. */
	private static String protection() {
		// Column 0 holds the app count and column 1 the trusted count; the cursor is moved to its
		// first row before reading and closed afterwards.
		Cursor counts = manager(V4_StorageManager.class).getProtectionCursor(ServiceType.Android);
		counts.moveToFirst();
		String protection = counts.getInt(0) + " apps, " + counts.getInt(1) + " trusted";
		counts.close();
		return protection;
	}
}
