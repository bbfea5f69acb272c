/*
 * Checks that partner status stays off. A campaign link's token must reach the backend and be
 * refused, a campaign enabled on the device must be dropped once the server is asked, and a
 * recorded purchase time must show on the account screen and in the support email. backend reads
 * what the server recorded, and clickable climbs from a found label to the view that takes the
 * click. Each test launches its own activity, so the server is the only state the tests share.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.PartnerSettings;
import com.syvatro.mypermissions.managers.partner.general.GeneralPartnerManager;
import com.syvatro.mypermissions.managers.partner.worldwide.V4_WorldWideManager;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.partner.FragmentV4_PartnerSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Partners. The backend stand-in refuses every partner token and finds no payment, so the gate stays on. */
public class PartnerTest extends AppTest {

	@Test
	public void campaignLinkTokenIsRefusedAndUserStaysNonPartner() throws Exception {
		// The campaign name matches the GeneralPartner settings key used in the next test.
		Intent link = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("https://app.link/offer?~campaign=GeneralPartner&token=T-123"));
		MP4Activity activity = Robolectric.buildActivity(MP4Activity.class, link).setup().get();
		// Polls up to 300 times at 0.1 s until the server has seen the token, then waits one more
		// second for the refusal to be handled.
		for (int i = 0; i < 300 && !backend("/_stub/received").contains("T-123"); i++)
			waitFor(0.1);
		waitFor(1);

		// Checks the exact JSON field, not only the substring the wait looked for.
		assertTrue("the bridge sent the link's token to the backend", backend("/_stub/received").contains("\"token\":\"T-123\""));
		assertFalse(activity.getManager(PartnerManager.class).isCurrentPartner());
		// pfrEnabled being true means the subscription gate is on, so Upgrade is shown and My
		// account is not.
		assertTrue("subscription gate", activity.getManager(V4_PreferencesManager.class).pfrEnabled.get());
		assertNotNull(StartApp.find(activity.getWindow().getDecorView(), "Upgrade", false));
		assertNull(StartApp.find(activity.getWindow().getDecorView(), "My account", false));
	}

	@Test
	public void enabledCampaignIsDroppedWhenServerFindsNoPayment() throws Exception {
		MP4Activity activity = launch();
		GeneralPartnerManager general = activity.getManager(GeneralPartnerManager.class);
		general.enableCampaign(); // as a validated token leaves it
		// Reads the same preferences the manager wrote, so it sees the campaign flag that
		// enableCampaign set.
		PartnerSettings settings = new PartnerSettings("GeneralPartner", activity.getManager(V4_PreferencesManager.class), 0);
		assertTrue(settings.isCampaignEnabled());

		// Answers false at once; the server's answer clears the campaign later, which is why the
		// loop below polls for it.
		assertFalse(general.isCurrentPartner()); // asks the user-management server
		// At most 100 checks at 0.1 s each.
		for (int i = 0; i < 100 && settings.isCampaignEnabled(); i++)
			waitFor(0.1);

		assertFalse("campaign dropped after the server's answer", settings.isCampaignEnabled());
		assertFalse(activity.getManager(PartnerManager.class).isCurrentPartner());
		assertFalse(activity.getManager(PartnerManager.class).isInGracePeriod());
	}

	@Test
	public void purchaseDateShowsInAccountAndSupportEmail() throws Exception {
		MP4Activity activity = launch();
		Calendar purchase = Calendar.getInstance();
		purchase.set(2026, Calendar.MARCH, 1, 12, 0);
		// The account screen and the email both read this stored purchase time.
		activity.getManager(V4_WorldWideManager.class).setPurchaseTime(purchase.getTimeInMillis()); // as a valid purchase does
		waitFor(1);

		// The found label is not clickable itself, so clickable climbs to its row before the
		// click.
		clickable(StartApp.find(activity.getWindow().getDecorView(), "My account", false)).performClick();
		waitFor(1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame) instanceof FragmentV4_PartnerSettings);
		// The date is written as day.month.year, with two-digit day and month.
		assertEquals("01.03.2026", ((TextView) activity.findViewById(R.id.purchase_date)).getText().toString());
		assertEquals("Annual subscription", ((TextView) activity.findViewById(R.id.subscriptionPlan)).getText().toString());

		activity.findViewById(R.id.customer_support).performClick();
		waitFor(1);
		Intent chooser = nextStartedActivity();
		// The support button starts a chooser that wraps the send intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// The purchase line must come first and end with a newline.
		assertTrue(text, text.startsWith("PurchaseDate:01.03.2026\n"));
		assertTrue(text, text.contains("Product:worldwide/"));
	}

	private static String backend(String path) throws Exception {
		// The port comes from AppTest's server. The \A delimiter makes Scanner return the whole
		// body as one token; an empty body makes next throw NoSuchElementException.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openStream()) {
			return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
	}

	static View clickable(View view) {
		// Climbs the same way a tap does but returns the view, so the caller makes the click.
		while (!view.isClickable() && view.getParent() instanceof View)
			view = (View) view.getParent();
		return view;
	}
}
