/*
 * Opens an app's details screen, then its report screen, and checks the report rules. The counter
 * shows the length out of 60, a 4-character text is refused with a toast and keeps the screen, and
 * a 31-character text is sent and leaves the screen. The backend is reset before and after, so
 * what it received comes only from this test.
 */
package com.syvatro.mypermissions;

import android.widget.EditText;
import android.widget.TextView;

import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_ReportApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app's report of 5 to 60 characters goes through the bridge's Reporter.report to the backend. */
public class ReportTest extends ScannedAppsTest {

	@Test
	public void reportOfFiveToSixtyCharactersReachesTheBackend() throws Exception {
		resetBackend();
		startScanned();
		signInAndScan(ServiceType.Facebook, "100001");
		// App 212 comes from the account scan above; its database id opens its details screen.
		show(new FragmentV4_AppDetails(app("212").getDbId(), null, false));
		activity.findViewById(R.id.Button_Flag).performClick();
		waitFor(1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_ReportApp);
		TextView counter = (TextView) activity.findViewById(R.id.Label_TextCounter);
		EditText text = (EditText) activity.findViewById(R.id.EditText_Submit);
		// The counter reads length/60, so "Spam" gives 4/60 and the longer text 31/60.
		assertEquals("0/60", counter.getText().toString());

		text.setText("Spam");
		assertEquals("4/60", counter.getText().toString());
		// Send is a menu item, so it is clicked through the activity's menu.
		shadowOf(activity).clickMenuItem(R.id.MenuItem_Send);
		waitFor(1);
		// 4 characters is below the minimum of 5, so nothing is sent.
		assertEquals("Please write at least 5 characters.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_ReportApp);

		text.setText("Posts on my wall without asking");
		assertEquals("31/60", counter.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.MenuItem_Send);
		// Polls the backend's list of reports until the text arrives; until fails the test on
		// timeout.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get("/api/v1/mobile/report", null).contains("Posts on my wall without asking");
			}
		});
		String reports = get("/api/v1/mobile/report", null);
		assertTrue(reports, reports.contains("\"appId\":\"212\"") && reports.contains("\"serviceKey\":\"facebook\""));
		// The refused text must never have reached the backend.
		assertFalse(reports, reports.contains("Spam"));
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_ReportApp);
		// Reset again so later tests start with no reports on the server.
		resetBackend();
	}
}
