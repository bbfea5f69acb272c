/*
 * A first launch with no stored data must land on the onboarding scan screen with its scan button
 * labelled, and the side menu fragment must already sit in the drawer pane.
 */
package com.syvatro.mypermissions;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_OnBoardingScanDevice;
import com.syvatro.mypermissions.v4.ui.sideMenu.FragmentV4_SideMenu;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Application and its managers start, and a first run lands on the onboarding scan screen. */
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsOnboardingScan() throws Exception {
		MP4Activity activity = launch();
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
		assertTrue(String.valueOf(root), root instanceof FragmentV4_OnBoardingScanDevice);
		// The label is compared exactly as shown, in capitals, so any change to its text or case
		// fails here.
		assertEquals("SCAN NOW", ((TextView) activity.findViewById(R.id.scan_now)).getText().toString());
		// the activity layout's drawer pane holds the side menu
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_side_menu) instanceof FragmentV4_SideMenu);
	}
}
