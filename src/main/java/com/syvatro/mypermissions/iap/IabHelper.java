/*
 * Binds to the store's billing service, checks that in-app items (and, if possible, subscriptions)
 * are supported, and then runs purchase flows, inventory queries and consumption through that one
 * binding. startSetup must finish successfully before any other call does real work; until then
 * each reports a not-set-up result. A purchase flow has two halves: launchPurchaseFlow saves the
 * request code, item type and listener, and the host activity must pass its onActivityResult data
 * to handleActivityResult. Inventory and consume calls run on their own threads and post their
 * listener calls through the shared handler, and dispose unbinds and silences results still
 * pending.
 */
package com.syvatro.mypermissions.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) over the store's IInAppBillingService: setup, inventory queries,
 * purchase flows and consumption. Every purchase the store reports must carry a signature that
 * verifies against the application's public key; one that does not is not taken as a purchase.
 * Results come back on the main thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    /**
     * Billing API version passed to every service call; setup fails unless the store supports it
     * for in-app items.
     */
    private static final int API_VERSION = 3;

    /**
     * Package-visible so IabResult can test success against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes this helper makes itself are all negative, so IabResult counts every one of them as a
     * failure.
     */
    private static final int IABHELPER_ERROR = -1000;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_NOT_SET_UP = -1007;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so results from the worker threads reach listeners on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;

    /**
     * Volatile because the service connection writes it while worker threads read it; null until
     * bound and after a disconnect or dispose.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set only after in-app billing support is confirmed; the purchase, query and consume calls
     * check it first.
     */
    private boolean setupDone;
    private boolean subscriptionsSupported;
    /**
     * Once true, the connection callback ignores a late binding and posted results are dropped.
     */
    private boolean disposed;

    /**
     * State of the one purchase flow in progress: handleActivityResult matches on requestCode and
     * reads purchasingItemType, and a null purchaseListener means no flow is waiting.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so binding and unbinding do not depend on the
        // caller's activity.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The listener is called synchronously when the service cannot be bound, otherwise from
     * onServiceConnected; if dispose comes first it is never called.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored and the listener stays
                // silent.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    // In-app support is required: any other code ends setup with setupDone still
                    // false and passes the store's code on.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is only recorded; a no here does not fail setup, but
                    // later subscription purchases fail and subscription queries are skipped.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Checking for a matching service first keeps bindService from being tried on a device
        // without the store.
        List<?> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty() && context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            return;
        }
        // Cleared so dispose does not unbind a connection that was never bound.
        serviceConnection = null;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * Marks the helper disposed and clears setupDone, so later calls report not set up and posted
     * results are dropped; a waiting purchase listener is discarded, so a later
     * handleActivityResult returns false.
     */
    public void dispose() {
        setupDone = false;
        disposed = true;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Fails at once, through the listener, when setup is not done or a subscription is asked for
     * on a store without subscription support. Otherwise it starts the store's purchase activity,
     * whose result must come back through handleActivityResult with the same requestCode.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
            // A missing code counts as OK here, so a bundle without one goes on to read the buy
            // intent.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved before starting the activity so handleActivityResult can match the result; on
            // a send failure the listener is cleared again so no stale flow waits.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the result of the purchase flow's activity; returns false when the result is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code or no waiting flow means the result belongs to someone else.
        // The listener is cleared before any callback, so a repeated result is not delivered
        // twice.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Only RESULT_OK with store code 0 can succeed. Example: RESULT_OK with a non-zero store
        // code reports that code, RESULT_CANCELED reports the user-cancelled code, and any other
        // result code is an unknown response.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verifying so the failure result can name the sku.
                purchase = new Purchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                // The parsed purchase is still passed, alongside a failure result, so a non-null
                // purchase does not by itself mean success.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned purchases and, if querySkuDetails, the details of the given skus, on a
     * background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Runs on a new thread for each call. Steps run in order: in-app purchases, in-app
        // details, then, if subscriptions are supported, subscription purchases and details; the
        // first non-OK code skips the steps after it and becomes the result's code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Null only when setup is not done; otherwise it is passed even on failure,
                // holding what the steps before the failure added.
                Inventory inventory = null;
                IabResult result;
                if (!setupDone) {
                    result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
                } else {
                    try {
                        inventory = new Inventory();
                        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                        // The same moreSkus list is queried for in-app and then for subscription
                        // details.
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
                        }
                        if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                                response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                            }
                        }
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    }
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // Posted through the main-looper handler; the disposed check runs there, at
                // delivery time, not when the query ends.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "inventory").start();
    }

    /**
     * Only in-app items can be consumed; a subscription purchase gets an error result without a
     * store call. The purchase's token tells the store what to consume.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                if (!setupDone) {
                    result = new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
                } else if (!purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
                    result = new IabResult(IABHELPER_ERROR, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "consume").start();
    }

    /**
     * Reads owned purchases page by page, following the continuation token until it is null or
     * empty. The data and signature lists are paired by index, and a purchase whose signature
     * fails is logged and left out rather than failing the query; a later purchase of the same sku
     * replaces an earlier one in the inventory.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present; otherwise the whole query reports a bad response,
            // even if earlier pages were already added.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseData);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Copies moreSkus, so a null or empty list returns OK without calling the store.
     */
    private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>();
        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, querySkus);
        // A missing details list means failure: the store's code when it is not OK, else the
        // bad-response code, so a reply with code 0 but no list still fails.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCode(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A bundle without a response code counts as OK; the code may come as an Integer or a Long.
     */
    private int getResponseCode(Bundle b) {
        Object o = b != null ? b.get(RESPONSE_CODE) : null;
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long code is narrowed to int; a code of any other type is treated as a bad response.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase data by the
     * application's key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Missing data, signature or key counts as unverified rather than throwing.
        if (signedData == null || signature == null || signatureBase64 == null) return false;
        try {
            // The key is decoded on each call; any failure decoding the key or signature is caught
            // below and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification error", e);
            return false;
        }
    }

    /**
     * Debug lines are written only after enableDebugLogging(true); warnings bypass this switch.
     */
    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
