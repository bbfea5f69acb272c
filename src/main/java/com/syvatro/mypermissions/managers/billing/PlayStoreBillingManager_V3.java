/*
 * Connects to the in-app billing service, records which product types it supports, loads owned
 * purchases and product details into an Inventory, and runs purchase flows through the foreground
 * activity. init enables the manager only if the BILLING permission is declared, creates a handler
 * on a dedicated thread, and binds; once bound, sendInventoryToServer posts a QueryInventoryAction
 * that builds the inventory and hands it to UserManager. mService is the shared handle that every
 * query, purchase and consume call checks first through isInaAppBillingSupported, so a connection
 * must have completed before them. Each purchase from the service is checked against the embedded
 * RSA public key before it counts as owned.
 */
package com.syvatro.mypermissions.managers.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class PlayStoreBillingManager_V3 extends BaseManager {

	/**
	 * API version passed to every service call: isBillingSupported, getBuyIntent, getPurchases,
	 * getSkuDetails and consumePurchase.
	 */
	private static final int BillingAPI_Version = 3;
	/**
	 * Set once in init; when false, connectBillingService, disposeBillingService,
	 * sendInventoryToServer and purchaseProduct return without doing anything.
	 */
	private boolean enabled;
	/**
	 * Result of the last successful inventory query, null until one finishes. QueryInventoryAction
	 * clears it before querying, so a failed query leaves it null, and sendInventoryToServer uses
	 * null to choose between querying and sending.
	 */
	public Inventory inventory;
	/**
	 * Runs QueryInventoryAction on the "Thread_InventoryQuery" thread, because the inventory calls
	 * block on the billing service.
	 */
	private Handler handler;
	private HandlerThread handlerThread;

	/**
	 * Base64-encoded public key
	 */
	private String signatureBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs1ITVSq4EfrN+9ASQMpjAQUdmx+x6fmvCEVkKsB5a1Yx/EVKWj8PG9iOWD6wyuQ9XqR0lrS/iirZaRimPRlKv7tyzZZ6qZ9Yhks8HsqAdH/RNHwlBahhJ00FAtOtlxeeAg/hn/76SHo55nkmITb/v2wZ2nFlxGwO/SJkQRJhAp8oN72uvdMbHpsy/2URHRcgoxlBSn8ONokkat9sGXHYgHFYvYaGJrEhM7ZZm+B1gVjnRINE2QMCUatKIiFVCh2V3izFJZj13vMia3VgbLQTGFzjHFOYoQ3D1NQ9PPmVrSN11qXIQ1a+hB79pQJP+wBedZEgvoIBa1XRlTs8bNMj0wIDAQAB";

	/**
	 * Holds the most recent binding from connectBillingService until disposeBillingService unbinds
	 * it or a remote error drops it.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * Set by onServiceConnected and cleared on disconnect or dispose; null means not connected,
	 * which isInaAppBillingSupported turns into an exception.
	 */
	private IInAppBillingService mService;

	@Override
	protected void init() {
		enabled = checkUsesPermission("com.android.vending.BILLING");

		logDebug("Starting in-app billing setup.");

		// The handler must exist before connecting, because the completion action below posts to
		// it.
		handlerThread = getManager(ThreadsManager.class).getHandlerThread("Thread_InventoryQuery");
		handler = new Handler(handlerThread.getLooper());

		// On a successful bind the completion action queries the inventory and sends it to the
		// server.
		connectBillingService(new Runnable() {
			@Override
			public void run() {
				sendInventoryToServer();
			}
		});
	}

	public boolean isEnabled() {
		return enabled;
	}

	public final void connectBillingService(Runnable onCompleteAction) {
		connectBillingService(onCompleteAction, null);
	}

	/**
	 * Binding is asynchronous: this returns right after bindService, and the actions run later
	 * from onServiceConnected. The public overload passes no failure action.
	 */
	private final void connectBillingService(Runnable onCompleteAction, Runnable onFailedAction) {
		if (!enabled) {
			return;
		}
		logDebug("Connecting Billing Service");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent resolve only to that package's billing service, and
		// the platform requires an explicit service intent for bindService.
		serviceIntent.setPackage("com.android.vending");

		boolean isSupported = false;
		// Checks that some service answers the intent before binding; if none does, nothing is
		// bound and neither action ever runs.
		List<ResolveInfo> intentServices = application.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (intentServices != null && !intentServices.isEmpty()) {
			// service available to handle that Intent
			isSupported = true;
		}

		if (isSupported) {
			// A new connection object per call carries that call's actions; mServiceConn is
			// overwritten, so disposeBillingService unbinds whichever connection was stored last.
			mServiceConn = new PlayStoreBillingServiceConnection(onCompleteAction, onFailedAction);
			application.bindService(serviceIntent, mServiceConn, Service.BIND_AUTO_CREATE);
		} else {
			logWarning("In-App Purchases is not supported on this device!");
		}
	}

	/**
	 * Receives the bind callbacks, fills mService, probes which product types are supported, then
	 * runs the completion or failure action.
	 */
	private class PlayStoreBillingServiceConnection implements ServiceConnection {
		private Runnable onCompletionAction, onFailedAction;

		PlayStoreBillingServiceConnection(Runnable onCompletionAction, Runnable onFailedAction) {
			this.onCompletionAction = onCompletionAction;
			this.onFailedAction = onFailedAction;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logDebug("Billing service disconnected.");
			// Only mService is cleared here; mServiceConn stays set so disposeBillingService can
			// still unbind, and QueryInventoryAction reconnects when it next finds mService null.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);

				String packageName = application.getPackageName();

				// The supported flags are stored on the shared enum constants, so they hold for
				// the whole process and are read later by launchPurchaseFlow and queryInventory.
				isBillingSupported(packageName, ProductType.InApp);
				isBillingSupported(packageName, ProductType.Subscription);

				// When neither type is supported the binding is released, yet the completion
				// action below still runs; any call it makes that reaches isInaAppBillingSupported
				// then throws because mService is null.
				if (!ProductType.InApp.supported && !ProductType.Subscription.supported) {
					logWarning("No feature of the In-App Billing is supported!! disposing of the Billing Service");
					disposeBillingService();
				}

				if (onCompletionAction != null) {
					onCompletionAction.run();
				}

			} catch (RemoteException e) {
				toastDebug("In App Purchases is NOT available :(");
				logError("Error", e);
				// The connection reference is dropped and the failure action runs in place of the
				// completion action.
				mServiceConn = null;
				if (onFailedAction != null) {
					onFailedAction.run();
				}
			}
		}

		/**
		 * Any response other than Ok, including codes with no matching constant, marks the type
		 * unsupported.
		 */
		private void isBillingSupported(String packageName, ProductType productType) throws RemoteException {
			int response = mService.isBillingSupported(BillingAPI_Version, packageName, productType.key);
			BillingResponse r = BillingResponse.getResponse(response);
			productType.supported = r == BillingResponse.Ok;
			logDebug(productType + ": " + (productType.supported ? "AVAILABLE" : "NOT AVAILABLE"));
		}
	}

	/**
	 * key is the type string sent to the service ("inapp" or "subs"); supported is mutable and set
	 * by the connection's probe.
	 */
	enum ProductType {
		InApp("inapp"),
		Subscription("subs");

		private final String key;
		private boolean supported;

		private ProductType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Each constant pairs an app-side key (appKey, used by purchaseProduct and stored as the debug
	 * purchase key) with the store SKU (key, sent in service calls and matched against returned
	 * purchases).
	 */
	public enum Products {
		MonthlySubscription2("promonth_2", "my_permissions_monthly_subs_2", ProductType.Subscription, true),
		YearlySubscription2("proyear_2", "my_permissions_yearly_subs_2", ProductType.Subscription, true),
		MonthlySubscription("promonth", "my_permissions_monthly_subs_1", ProductType.Subscription, true),
		YearlySubscription("proyear", "my_permissions_yearly_subs_1", ProductType.Subscription, true),
		LifeTimePurchase("prolife", "my_permissions_lifetime_1", ProductType.InApp, true),
		TestSubscription("", "testing_subscription_1", ProductType.Subscription, true),
		TestProduct("", "test_managed_product_1", ProductType.InApp, true);

		private final String key, appKey;
		private final ProductType type;
		private final boolean forTesting, deprecated;

		private Products(String appKey, String key, ProductType type) {
			this(appKey, key, type, false);
		}

		private Products(String appKey, String key, ProductType type, boolean forTesting) {
			this(appKey, key, type, forTesting, false);
		}

		/**
		 * Constructor arguments run appKey first, then the store SKU; the shorter constructors
		 * default forTesting and deprecated to false, and every constant above passes four
		 * arguments, so deprecated is false for each.
		 */
		private Products(String appKey, String key, ProductType type, boolean forTesting, boolean deprecated) {
			this.appKey = appKey;
			this.key = key;
			this.type = type;
			this.forTesting = forTesting;
			this.deprecated = deprecated;
		}

		public String getPlayStoreKey() {
			return key;
		}

		public ProductType getType() {
			return type;
		}

		public boolean isForTesting() {
			return forTesting;
		}

		public boolean isDeprecated() {
			return deprecated;
		}

		/**
		 * Linear scan in declaration order returning the first constant whose store SKU matches;
		 * no match throws the unchecked EnumConstantNotPresentException.
		 */
		public static Products getProductbySku(String sku) {
			for (Products p : values()) {
				if (p.key.equals(sku)) {
					return p;
				}
			}

			throw new EnumConstantNotPresentException(Products.class, sku);
		}

		/**
		 * Same scan on the app-side key; purchaseProduct's generic catch turns a miss into the
		 * not-supported dialog.
		 */
		public static Products getProductbyAppKey(String appKey) {
			for (Products p : values()) {
				if (p.appKey.equals(appKey)) {
					return p;
				}
			}

			throw new EnumConstantNotPresentException(Products.class, appKey);
		}

		public String getAppKey() {
			return appKey;
		}
	}

	public final void disposeBillingService() {
		if (!enabled) {
			return;
		}
		logDebug("Disposing Billing Service");

		// Only a stored connection is unbound, so a second call does nothing.
		if (mServiceConn != null) {
			logDebug("Unbinding from service.");
			application.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
		}
	}

	/**
	 * Gets a buy intent from the service, then, on the current activity, starts it and waits for
	 * its result, reporting to the listener exactly one of onCompleted, onCancel, onFailed or
	 * onError per launched flow.
	 */
	private void launchPurchaseFlow(final Products product, final OnPurchaseListener listener) throws InAppBillingException {

		// Debug simulation and staging skip the service entirely: the product's app key is saved
		// as the debug purchase and the listener completes at once with a Purchase built from the
		// product alone.
		if (managerDelegator.isDebugSimulation() || managerDelegator.isStaging()) {
			getManager(MyPreferencesManager.class).setDebugPurchaseKey(product.appKey);
			listener.onCompleted(new Purchase(product));
			return;
		}

		// Throws when not connected.
		isInaAppBillingSupported();

		final ProductType productType = product.type;
		if (!productType.supported) {
			throw new InAppBillingException(productType + " are not supported on device...");
		}

		// A random UUID is sent as the developer payload of the buy request.
		String extradata = UUID.randomUUID().toString();
		logDebug("Constructing buy intent for " + product);
		Bundle buyIntentBundle;

		try {
			buyIntentBundle = mService.getBuyIntent(BillingAPI_Version, application.getPackageName(), product.key, productType.key, extradata);
		} catch (RemoteException e) {
			throw new InAppBillingException("Error quering buy intent.", e);
		}

		// Checked before any activity work, so a refused request throws to purchaseProduct instead
		// of reaching the listener.
		BillingResponse response = getResponseCodeFromBundle(buyIntentBundle);
		if (response != BillingResponse.Ok) {
			throw new InAppBillingException("Unable to buy item, Error response: " + response.responseMessage);
		}

		// The launch needs an activity, so it runs through the application's activity action
		// queue; buyIntentBundle is captured for use there.
		application.postActivityAction(new ActivityStackAction() {
			@Override
			public void execute(final BaseActivity activity) {
				// A random positive short identifies this flow's result among all results
				// delivered to the activity.
				final int mRequestCode = getNextRandomPositiveShort();

				// Registered before launching so the result cannot arrive first; it returns false
				// for other request codes so other listeners can handle them, and removes itself
				// on its first match so it fires once.
				final PreferenceManager.OnActivityResultListener onActivityResultListener = new PreferenceManager.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						if (requestCode != mRequestCode) {
							return false;
						}
						activity.removeResultListener(this);

						if (data == null) {
							logError("Null data in IAB activity result.");
							listener.onFailed();
							return true;
						}

						final Bundle responseExtras = data.getExtras();
						BillingResponse response = getResponseCodeFromBundle(responseExtras);

						// Order matters: a cancel result wins regardless of the response code,
						// then any other non-OK result code fails, and only RESULT_OK consults the
						// bundle. For example, RESULT_OK with response code 1 (User Canceled) ends
						// in onFailed, not onCancel.
						if (resultCode == Activity.RESULT_CANCELED) {
							logDebug("Purchase canceled - Response: " + response.responseMessage);
							listener.onCancel();
						} else if (resultCode != Activity.RESULT_OK) {
							// result code was something else
							logDebug("Activity Action FAILED - result code: " + resultCode);
							listener.onFailed();
						} else {
							logDebug("Activity Action COMPLETED");
							if (response != BillingResponse.Ok) {
								listener.onFailed();
								logDebug("In App Billing Action Failed - Response Code: " + response.responseMessage);
							} else {
								String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
								String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

								logDebug("Successful resultcode from purchase activity.");
								logDebug("Extras: " + responseExtras);
								logDebug("Product: " + product);
								logDebug("Data signature: " + dataSignature);
								logDebug("Purchase data: " + purchaseData);

								// Both the purchase JSON and its signature are needed for
								// verification; either missing fails the flow.
								if (purchaseData == null || dataSignature == null) {
									listener.onFailed();
									return true;
								}

								Purchase purchase;

								try {
									// Building the Purchase parses the JSON; a parse error fails
									// the flow.
									purchase = new Purchase(product, purchaseData, dataSignature);
								} catch (JSONException e) {
									logError("Failed to parse purchase data.", e);
									listener.onFailed();
									return true;
								}

								final String sku = purchase.getProductId();

								try {
									// The purchase only completes after its signature checks out
									// against the embedded key; a mismatch gives onFailed, while a
									// key or encoding problem gives onError.
									if (!verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
										logError("Purchase signature verification FAILED for sku " + sku);
										listener.onFailed();
										return true;
									}
								} catch (InAppBillingException e) {
									listener.onError(e);
									return true;
								}
								logDebug("Purchase completed: " + purchase);
								listener.onCompleted(purchase);
							}
						}

						return true;
					}
				};

				activity.addResultListener(onActivityResultListener);

				// The service returns the purchase screen as a PendingIntent under BUY_INTENT; it
				// is started with the request code so its result reaches the listener above.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				logDebug("Launching buy intent for " + product + ". Request code: " + mRequestCode);
				try {
					// The three zeros are the flagsMask, flagsValues and extraFlags arguments of
					// startIntentSenderForResult.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), mRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (IntentSender.SendIntentException e) {
					listener.onError(new InAppBillingException("Error starting intent sender: ", e));
				}
			}
		});
	}

	/**
	 * Bundle keys of the billing service: request keys for getSkuDetails, and response keys for
	 * the code, the buy intent, paging and the purchase lists.
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * Extras of the purchase activity's result that carry the purchase JSON and its signature.
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Pages through getPurchases, collecting three parallel lists, then turns each entry into a
	 * Purchase and sorts it into owned or failed by its signature.
	 */
	void queryPurchases(Inventory inv, ProductType productType) throws InAppBillingException {
		isInaAppBillingSupported();

		logDebug("Querying owned items, item type: " + productType);
		String continueToken = null;
		ArrayList<String> ownedSkus = new ArrayList<>();
		ArrayList<String> purchaseDataList = new ArrayList<>();
		ArrayList<String> signatureList = new ArrayList<>();

		// The first call passes a null token; the loop repeats while the service returns a
		// non-empty continuation token.
		do {
			logDebug("Calling getPurchases with continuation token: " + continueToken);

			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(BillingAPI_Version, application.getPackageName(), productType.key, continueToken);
			} catch (RemoteException e) {
				throw new InAppBillingException("API Error", e);
			}

			BillingResponse response = getResponseCodeFromBundle(ownedItems);
			logDebug("Owned items response: " + response);
			// A bad response or missing list on any page throws before inv is touched, so a failed
			// query adds nothing.
			if (response != BillingResponse.Ok) {
				throw new InAppBillingException("Bad Response: (" + response.responseCode + ") " + response.responseMessage);
			}

			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				throw new InAppBillingException("Bundle returned from getPurchases() doesn't contain required fields.");
			}

			ownedSkus.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST));
			purchaseDataList.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST));
			signatureList.addAll(ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST));

			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			logDebug("Continuation token: " + continueToken);

		} while (!TextUtils.isEmpty(continueToken));

		// Entries are paired by index across the three lists; a first page of 2 items and a second
		// of 1 give lists of 3, handled as i = 0, 1, 2.
		for (int i = 0; i < purchaseDataList.size(); ++i) {
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);
			String sku = ownedSkus.get(i);

			Purchase purchase;

			try {
				// An SKU with no Products constant throws the unchecked
				// EnumConstantNotPresentException, which is not converted to
				// InAppBillingException.
				purchase = new Purchase(Products.getProductbySku(sku), purchaseData, signature);
			} catch (JSONException e) {
				throw new InAppBillingException("JSON Parsing Error", e);
			}

			// A malformed key or signature throws from verifyPurchase and aborts the whole query,
			// while a plain mismatch only moves that purchase to the failed list.
			if (verifyPurchase(signatureBase64, purchaseData, signature)) {
				logDebug("Sku is owned: " + sku);
				// A purchase with an empty token is still added as owned; it is only logged.
				if (TextUtils.isEmpty(purchase.getToken())) {
					logWarning("BUG: empty/null token!");
					logDebug("Purchase data: " + purchaseData);
				}
				inv.addPurchase(purchase);
			} else {
				logWarning("Purchase signature verification **FAILED**. Sku is NOT owned: " + sku);
				logDebug("   Purchase data: " + purchaseData);
				logDebug("   Signature: " + signature);
				inv.addFailedPurchase(purchase);
			}
		}
	}

	/**
	 * Requests details for owned SKUs of the given type plus the extra SKUs, so it must run after
	 * queryPurchases for that type; an owned SKU also listed in the extras is sent twice.
	 */
	void querySkuDetails(ProductType productType, Inventory inv, String[] moreItemSkus) throws InAppBillingException {
		isInaAppBillingSupported();

		logDebug("Querying SKU details.");

		List<Products> ownedProductes = inv.getAllOwnedSkus(productType);

		ArrayList<String> skuList = new ArrayList<String>();
		for (Products product : ownedProductes) {
			skuList.add(product.getPlayStoreKey());
		}

		if (moreItemSkus != null) {
			skuList.addAll(Arrays.asList(moreItemSkus));
		}

		// With no SKUs the service is not called and inv is left unchanged.
		if (skuList.size() == 0) {
			logDebug("queryPrices: nothing to do because there are no SKUs.");
			return;
		}

		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);

		final Bundle skuDetails;
		try {
			skuDetails = mService.getSkuDetails(BillingAPI_Version, application.getPackageName(), productType.key, querySkus);
		} catch (RemoteException e) {
			throw new InAppBillingException("API Error", e);
		}

		// The response code is only checked when the detail list is missing; if the list is
		// present, its entries are parsed regardless of the code.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			BillingResponse response = getResponseCodeFromBundle(skuDetails);
			if (response != BillingResponse.Ok) {
				throw new InAppBillingException("Error getting skus: " + response);
			} else {
				throw new InAppBillingException("getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		// Each entry is one JSON object parsed into a SkuDetails; one bad entry throws and skips
		// the rest.
		for (String thisResponse : responseList) {
			SkuDetails d;

			try {
				d = new SkuDetails(productType, thisResponse);
			} catch (JSONException e) {
				throw new InAppBillingException("JSON Parsing Error", e);
			}

			logDebug("Got sku details: " + d);
			inv.addSkuDetails(d);
		}
	}

	/**
	 * Verifies that the purchase was signed correctly for this developer's
	 * public key.
	 */
	public boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws InAppBillingException {
		try {
			// Empty or null inputs return false rather than throwing, so the caller treats them as
			// an unverified purchase.
			if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
				logError("Purchase verification failed: missing data.");
				return false;
			}
			// The key is decoded again on every call.
			PublicKey key = generatePublicKey(base64PublicKey);
			return verify(key, signedData, signature);
		} catch (Exception e) {
			// Any failure, such as bad Base64, an invalid key or a malformed signature, is wrapped
			// in InAppBillingException.
			throw new InAppBillingException(e);
		}
	}

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 * 
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The text decodes to DER bytes of an X.509 SubjectPublicKeyInfo, the form
		// X509EncodedKeySpec expects.
		byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	}

	/**
	 * Checks an RSA signature over the purchase JSON: returns false when the signature does not
	 * match and throws when it cannot be processed.
	 */
	public boolean verify(PublicKey publicKey, String signedData, String signature)
			throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {

		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(publicKey);
		// The signature covers the exact JSON text as received, so the string is hashed unchanged,
		// encoded in the platform default charset, which is UTF-8 on Android.
		sig.update(signedData.getBytes());
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}

	/**
	 * Queries the inventory. This will query all owned items,
	 * as well as information on additional skus, if specified. This method
	 * blocks on the billing service. Do not call from a UI thread.
	 * 
	 * @param querySkuDetails
	 *            if true, SKU details (price, description, etc) will be queried
	 *            as well as purchase information.
	 * 
	 * @return The inventory.
	 * @throws InAppBillingException
	 *             if a problem is encountered while fetching or parsing the
	 *             sku details.
	 */
	public Inventory queryInventory(boolean querySkuDetails) throws InAppBillingException {
		return queryInventory(querySkuDetails, null);
	}

	/**
	 * Queries the inventory. This will query all owned items,
	 * as well as information on additional skus, if specified. This method
	 * blocks on the billing service. Do not call from a UI thread.
	 * 
	 * @param querySkuDetails
	 *            if true, SKU details (price, description, etc) will be queried
	 *            as well as purchase information.
	 * @param moreInAppSkus
	 *            additional PRODUCT skus to query information on, regardless of
	 *            ownership. Ignored if null or if querySkuDetails is false.
	 * 
	 * @return The inventory.
	 * @throws InAppBillingException
	 *             if a problem is encountered while fetching or parsing the
	 *             sku details.
	 */
	public Inventory queryInventory(boolean querySkuDetails, String[] moreInAppSkus) throws InAppBillingException {
		return queryInventory(querySkuDetails, moreInAppSkus, null);
	}

	/**
	 * Queries the inventory. This will query all owned items,
	 * as well as information on additional skus, if specified. This method
	 * blocks on the billing service. Do not call from a UI thread.
	 * 
	 * @param querySkuDetails
	 *            if true, SKU details (price, description, etc) will be queried
	 *            as well as purchase information.
	 * @param moreInAppSkus
	 *            additional PRODUCT skus to query information on, regardless of
	 *            ownership. Ignored if null or if querySkuDetails is false.
	 * @param moreSubsSkus
	 *            additional SUBSCRIPTIONS skus to query information on,
	 *            regardless of ownership. Ignored if null or if querySkuDetails
	 *            is false.
	 * @throws InAppBillingException
	 *             if a problem is encountered while fetching or parsing the
	 *             sku details.
	 */
	public Inventory queryInventory(boolean querySkuDetails, String[] moreInAppSkus, String[] moreSubsSkus) throws InAppBillingException {
		Inventory inv = new Inventory();
		// In-app purchases are queried unconditionally; their supported flag is not checked here,
		// and an unsupported type surfaces as a service error.
		queryPurchases(inv, ProductType.InApp);

		if (querySkuDetails) {
			querySkuDetails(ProductType.InApp, inv, moreInAppSkus);
		}

		// if subscriptions are supported, then also query for subscriptions
		if (ProductType.Subscription.supported) {
			// Subscriptions are queried only when the connection probe found them supported.
			queryPurchases(inv, ProductType.Subscription);
			if (querySkuDetails) {
				querySkuDetails(ProductType.Subscription, inv, moreSubsSkus);
			}
		}

		return inv;
	}

	/**
	 * Consumes a one-time purchase so it can be bought again; subscriptions are rejected and a
	 * missing token throws before the service is called.
	 */
	void consume(Purchase itemInfo) throws InAppBillingException {
		isInaAppBillingSupported();
		if (itemInfo.product.type == ProductType.Subscription) {
			throw new InAppBillingException("Items of type '" + ProductType.Subscription + "' can't be consumed.");
		}

		String token = itemInfo.getToken();
		String sku = itemInfo.getProductId();
		if (token == null || token.equals("")) {
			logError("Can't consume " + sku + ". No token.");
			throw new InAppBillingException("PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
		}

		logDebug("Consuming sku: " + sku + ", token: " + token);
		int response;
		try {
			response = mService.consumePurchase(BillingAPI_Version, application.getPackageName(), token);
		} catch (RemoteException e) {
			throw new InAppBillingException("API Error", e);
		}

		// Any response other than Ok throws, including codes that map to Unknown.
		BillingResponse r = BillingResponse.getResponse(response);
		if (r != BillingResponse.Ok)
			throw new InAppBillingException("Error consuming sku: " + sku + ", Error: " + r);
	}

	/**
	 * Maps the service's integer response codes; codes without a constant, such as 2, resolve to
	 * Unknown.
	 */
	enum BillingResponse {
		Ok(0, "Ok"),
		UserCanceled(1, "User Canceled"),
		BillingUnavailable(3, "Billing Unavailable"),
		ItemUnavailable(4, "Item Unavailable"),
		DeveloperError(5, "Developer Error"),
		Error(6, "Error"),
		ItemAlreadyOwned(7, "Item Already Exists"),
		ItemNotOwned(8, "Item Not Owned"),
		Unknown(-1, "Unknown");

		public final int responseCode;
		public final String responseMessage;

		private BillingResponse(int responseCode, String message) {
			this.responseCode = responseCode;
			this.responseMessage = message;
		}

		/**
		 * Linear lookup on responseCode, falling back to Unknown.
		 */
		private final static BillingResponse getResponse(int responseCode) {
			for (BillingResponse r : values()) {
				if (r.responseCode == responseCode)
					return r;
			}

			return Unknown;
		}

		@Override
		public String toString() {
			// Formats as code then message, for example "(0)Ok".
			return "(" + responseCode + ")" + responseMessage;
		}
	}

	/*************************** Service Interaction ***************************************/

	public void sendInventoryToServer() {
		if (!enabled) {
			return;
		}
		
		// With no cached inventory the query runs on the handler thread; after it succeeds
		// QueryInventoryAction calls back here, and the now non-null inventory goes to
		// UserManager.
		if (inventory == null) {
			handler.post(new QueryInventoryAction());
		} else {
			getManager(UserManager.class).sendInventoryToServer(inventory);
		}
	}

	/**
	 * Each instance keeps its own retry count and delay, so each post from sendInventoryToServer
	 * starts with fresh counters.
	 */
	private final class QueryInventoryAction implements Runnable {

		int retry = 0;
		int delay = 500;

		@Override
		public void run() {
			// When not connected it binds first and uses scheduleRetry as the completion action,
			// so the query reruns after the bind; if binding never happens, no retry runs.
			if (mService == null) {
				connectBillingService(new Runnable() {
					@Override
					public void run() {
						scheduleRetry();
					}
				});
			} else {
				logInfo("Deleting cache inventory");
				// Cleared first so a failure leaves no stale inventory behind.
				inventory = null; 

				try {
					// Detail queries add the lifetime product for in-app and the four subscription
					// products for subscriptions, even when not owned.
					inventory = queryInventory(true, new String[] { Products.LifeTimePurchase.key }, new String[] { Products.MonthlySubscription.key, Products.YearlySubscription.key, Products.MonthlySubscription2.key, Products.YearlySubscription2.key });
				} catch (InAppBillingException e) {
					logError("Query Inventory Failed perhaps next time... :)", e);
					scheduleRetry();
					return;
				}

				MyPreferencesManager prefsManager = getManager(MyPreferencesManager.class);
				// Without a session the inventory stays cached, and a later sendInventoryToServer
				// call sends it directly.
				if (prefsManager.getSessionId() != null) {
					sendInventoryToServer();
				}
			}
		}

		/**
		 * The delay doubles before each post, so retries wait 1000, 2000, up to 1,024,000 ms;
		 * after the eleventh retry the handler thread's looper is quit, after which nothing posted
		 * to handler runs.
		 */
		private void scheduleRetry() {
			if (retry > 10) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						handlerThread.getLooper().quit();
					}
				});
			} else {
				delay *= 2;
				logError("Query Inventory failed, retry in: " + delay + "ms");
				retry += 1;
				handler.postDelayed(this, delay);
			}
		}
	}

	/**
	 * Guard used by every service call; it checks only that a service handle is present.
	 */
	public final void isInaAppBillingSupported() throws InAppBillingException {
		if (mService == null) {
			throw new InAppBillingException("In App Billing is not available");
		}
	}

	/**
	 * Any exception here, whether an unknown app key, no connection, an unsupported type or a
	 * service error, shows a dialog whose retry reconnects and calls this method again; the
	 * listener is not called on that path.
	 */
	public void purchaseProduct(final String appKey, final OnPurchaseListener listener) {
		if (!enabled) {
			return;
		}
		application.toastDebug("User Want to buy: " + appKey);

		try {
			isInaAppBillingSupported();
			Products product = Products.getProductbyAppKey(appKey);
			launchPurchaseFlow(product, listener);

		} catch (Exception e) {
			logError("Error", e);
			Runnable retryAction = new Runnable() {
				@Override
				public void run() {
					connectBillingService(new Runnable() {
						@Override
						public void run() {
							purchaseProduct(appKey, listener);
						}
					});
				}
			};

			showGenericActionDialog("In App Not Supported Dialog", R.string.InAppPurchases__PaymentNotSupportedDialogTitle, R.string.InAppPurchases__PaymentNotSupportedDialogBody, retryAction);
		}
	}

	/**
	 * A missing code counts as Ok; Integer and Long values are accepted, and any other type
	 * becomes -1, which maps to Unknown.
	 */
	BillingResponse getResponseCodeFromBundle(Bundle b) {
		Object responseObject = b.get("RESPONSE_CODE");
		if (responseObject == null) {
			logDebug("Bundle with null response code, assuming OK (known issue)");
			return BillingResponse.Ok;
		} else {
			int response = -1;
			if (responseObject instanceof Integer) {
				response = ((Integer) responseObject).intValue();
			} else if (responseObject instanceof Long) {
				response = (int) ((Long) responseObject).longValue();
			}
			return BillingResponse.getResponse(response);
		}
	}
}
