/*
 * Checks the subscription gate from an app's details screen: the billing service answers that
 * nothing is paid, so tapping Edit brings up the subscribe dialog with the store's price, and Buy
 * starts a store purchase without unlocking anything. Each test starts with startScanned from
 * ScannedAppsTest, which sets the activity used here. The last test makes the billing stub report
 * a purchase signed with the test's own RSA key and resets it in a finally block, since that stub
 * state is static and would otherwise reach later tests.
 */
package com.syvatro.mypermissions;

import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.syvatro.mypermissions.iap.IabHelper;
import com.syvatro.mypermissions.iap.IabResult;
import com.syvatro.mypermissions.iap.Inventory;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.v4.activities.MP4NotificationActivity;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_Subscribe;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;

import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The subscription gate asks the store (the billing stand-in, which answers unpaid): the subscribe dialog shows
 * the store's price, Buy goes through the store's purchase flow, and the gated action does not run.
 */
public class SubscriptionTest extends ScannedAppsTest {

	/**
	 * The subscription product id; it must match the product in the IabHelper buy log and in the
	 * purchase JSON below.
	 */
	private static final String SKU = "my_permissions_yearly_subs_revoke_10_fr20";

	@Test
	public void gateShowsTheStorePriceAndBuyingLeavesItUnpaid() throws Exception {
		startScanned();
		show(new FragmentV4_AppDetails(app("com.example.chat").getDbId(), null, false));
		// Edit is the gated action that brings up the dialog.
		activity.findViewById(R.id.Button_Edit).performClick();
		waitFor(2);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		// The price shown in parentheses comes from the store's answer.
		assertEquals("($2.99)", ((TextView) activity.findViewById(R.id.price)).getText().toString());

		activity.findViewById(R.id.ButtonDialog_OK).performClick();
		waitFor(2);
		// The helper's own log line proves that a subscription buy intent was built for this
		// product.
		assertTrue(ShadowLog.getLogsForTag("IabHelper").toString().contains("Constructing buy intent for " + SKU + ", item type: subs"));
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
		// After Buy the dialog has closed, yet no system screen was recorded and the user is still
		// not a partner.
		assertTrue(StartApp.systemScreens.isEmpty());
		assertFalse(manager(PartnerManager.class).isCurrentPartner());
	}

	@Test
	public void gateStillAsksTheStoreAfterTheNotificationScreenCloses() throws Exception {
		startScanned();
		Intent notification = new Intent(RuntimeEnvironment.getApplication(), MP4NotificationActivity.class)
				.putExtra("Key_AppDBId", app("com.example.notes").getDbId());
		// The notification screen runs through its whole life and is destroyed before the gate is
		// tried again in the main activity.
		Robolectric.buildActivity(MP4NotificationActivity.class, notification).setup().pause().stop().destroy();
		show(new FragmentV4_AppDetails(app("com.example.chat").getDbId(), null, false));
		activity.findViewById(R.id.Button_Edit).performClick();
		waitFor(2);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
	}

	@Test
	public void storePurchaseCountsOnlyWhenSignedWithTheAppsKey() throws Exception {
		// A fresh 2048-bit RSA pair for each run: its private half signs the purchase and its
		// public half later goes to a separate IabHelper.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair testKeys = generator.generateKeyPair();
		// The purchase names the subscription's product id with purchaseState 0, and the signature
		// covers exactly these bytes.
		String purchase = "{\"productId\":\"" + SKU + "\",\"purchaseTime\":1500000000000,\"purchaseState\":0,\"purchaseToken\":\"test-token\"}";
		// The SHA1withRSA signature over the JSON, Base64-encoded, is handed back by the billing
		// stub together with the purchase.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(testKeys.getPrivate());
		signature.update(purchase.getBytes());
		// From here on the billing stub reports this signed purchase; the finally block resets it
		// with nulls.
		IInAppBillingService.Stub.setPurchasedForTest("subs", SKU, purchase, Base64.getEncoder().encodeToString(signature.sign()));
		try {
			// the app checks the store's answer against its own key: the test's purchase does not pass the gate
			startScanned();
			show(new FragmentV4_AppDetails(app("com.example.chat").getDbId(), null, false));
			activity.findViewById(R.id.Button_Edit).performClick();
			waitFor(2);
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.DialogFrame) instanceof DialogRendererV4_Subscribe);
			assertTrue(StartApp.systemScreens.isEmpty());
			assertFalse(manager(PartnerManager.class).isCurrentPartner());

			// the same answer, checked against the key that signed it, is a purchase
			final Inventory[] inventory = new Inventory[1];
			// This helper checks against the test's own public key, X.509-encoded and in Base64,
			// in place of the app's key, so the same purchase now passes.
			final IabHelper helper = new IabHelper(activity, Base64.getEncoder().encodeToString(testKeys.getPublic().getEncoded()));
			// The inventory is queried only once setup has finished; the listener writes the
			// result into the one-element array, which the anonymous classes can fill while the
			// local variable stays final.
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					helper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory found) {
							inventory[0] = found;
						}
					});
				}
			});
			// Polls until the listener has filled the array.
			until(new Callable<Boolean>() {
				public Boolean call() {
					return inventory[0] != null;
				}
			});
			// The purchase time read back equals the one in the signed JSON, so the helper
			// accepted the purchase under the matching key.
			assertEquals(1500000000000L, inventory[0].getPurchase(SKU).getPurchaseTime());
		} finally {
			IInAppBillingService.Stub.setPurchasedForTest(null, null, null, null);
		}
	}
}
