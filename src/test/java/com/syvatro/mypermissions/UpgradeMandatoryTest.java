package com.syvatro.mypermissions;

import android.content.Intent;

import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.upgrade.FragmentV4_UpgradeMandatory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.HostApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: once the bridge has said this version must upgrade, the next start shows only the way to the store. */
public class UpgradeMandatoryTest extends AppTest {

	/** Runs before Robolectric creates the Application. */
	@BeforeClass
	public static void bridgeSaidUpgradeIsMandatory() {
		HostApplication.upgradeMandatory = true;
	}

	@AfterClass
	public static void clear() {
		HostApplication.upgradeMandatory = false;
	}

	@Test
	public void startShowsOnlyTheUpgradeToTheStore() throws Exception {
		MP4Activity activity = launch();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_UpgradeMandatory);

		activity.onBackPressed();
		waitFor(0.5);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof FragmentV4_UpgradeMandatory);

		activity.findViewById(R.id.UpgradeButton).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.syvatro.mypermissions"));
	}
}
