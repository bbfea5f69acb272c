package com.syvatro.mypermissions;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_OnBoardingScanDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.HostApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the Application and its managers start, and a first run lands on the onboarding scan screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartTest {

	@Test
	public void firstRunShowsOnboardingScan() {
		MP4Activity activity = Robolectric.buildActivity(MP4Activity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
		assertTrue(String.valueOf(root), root instanceof FragmentV4_OnBoardingScanDevice);
		assertEquals("SCAN NOW", ((TextView) activity.findViewById(R.id.scan_now)).getText().toString());
	}
}
