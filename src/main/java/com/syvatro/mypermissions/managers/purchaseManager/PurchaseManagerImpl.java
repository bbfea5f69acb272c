/*
 * Runs in-app billing through one IabHelper shared by the whole application and reports results to
 * a single PurchaseListener. Activity lifecycle callbacks create the helper on the first activity,
 * route each BaseActivity's results into it, and dispose of it when the live-activity count
 * reaches zero. checkIfSubscribed queries the country-specific product, caches its details and
 * validates any owned purchase. purchase looks up or queries the details and starts the one-time
 * or the subscription flow. Every accepted purchase stores its time in V4_WorldWideManager,
 * broadcasts a data-loaded event and notifies the listener.
 */
package com.syvatro.mypermissions.managers.purchaseManager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.iap.IabHelper;
import com.syvatro.mypermissions.iap.IabResult;
import com.syvatro.mypermissions.iap.Inventory;
import com.syvatro.mypermissions.iap.Purchase;
import com.syvatro.mypermissions.iap.SkuDetails;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.partner.worldwide.V4_WorldWideManager;
import com.syvatro.mypermissions.managers.productManager.ProductManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PurchaseManagerImpl extends PurchaseManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Request code given to the helper with every purchase flow, for both one-time items and
     * subscriptions.
     */
    private static final int REQUEST_PURCHASE = 1;
    public static final int RESULT_PURCHASE_DONE_NEW_USER = 1;
    /**
     * validatePurchase reports RESULT_PURCHASE_DONE_RETURNING_USER for every accepted purchase.
     */
    public static final int RESULT_PURCHASE_DONE_RETURNING_USER = 2;

    /**
     * Product details keyed by product id. Only checkIfSubscribed adds entries.
     */
    private Map<String, SkuDetails> skuDetails;
    private IabHelper iabHelper;
    /**
     * A single slot. Each purchase or checkIfSubscribed call replaces it, so callbacks still
     * pending from an earlier call reach the newest listener.
     */
    private PurchaseListener purchaseListener;
    private PurchaseValidator purchaseValidator;
    /**
     * Counts created minus destroyed activities. The helper is disposed when it reaches 0.
     */
    private int liveActivities;

    @Override
    protected void init() {
        getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle bundle) {

        liveActivities++;
        // Runs on every activity creation. Cached details are cleared and the default validator
        // returns, so a validator passed to setPurchaseValidator holds only until the next
        // activity is created.
        purchaseValidator = new PurchaseValidator();
        skuDetails = new HashMap<>();

        String iapKey = ApplicationType.getType().getIAPKey();
        // The helper is built once, from the first activity that has a non-empty key. With an
        // empty key it stays null, and purchase and checkIfSubscribed return without a callback.
        if (iabHelper == null && !TextUtils.isEmpty(iapKey)) {
            iabHelper = new IabHelper(activity, iapKey);
            iabHelper.enableDebugLogging(true);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Only the result is checked. No setup state is recorded on success or
                    // failure.
                    if (result == null || !result.isSuccess()) {
                        return;
                    }
                }
            });
        }

        // Activities that are not BaseActivity get no result listener, so a purchase flow started
        // from them is not completed through handleActivityResult.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addResultListener(new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The helper may have been disposed since the listener was added. Returning
                    // false reports the result as not handled.
                    if (iabHelper == null) {
                        return false;
                    }
                    try {
                        return iabHelper.handleActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {
                        // Any exception from the helper is treated as a result it did not handle.
                        return false;
                    }
                }
            });

        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The helper binds the store's service for the application, so it serves every activity
        // and goes with the last one.
        if (--liveActivities == 0 && iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public SkuDetails getSkuDetails(String productId) {
        // Returns null until checkIfSubscribed has cached this id since the last activity was
        // created.
        return skuDetails.get(productId);
    }

    public void setPurchaseValidator(PurchaseValidator purchaseValidator) {
        this.purchaseValidator = purchaseValidator;
    }

    @Override
    public void purchase(final Activity activity, final String purchasable, PurchaseListener purchaseListener) {
        logVerbose("start purchase");
        // With no helper the listener is not stored and gets no callback.
        if (iabHelper == null) {
            logVerbose("IABHelper is null");
            return;
        }
        this.purchaseListener = purchaseListener;
        SkuDetails skuDetails = this.skuDetails.get(purchasable);
        // On a cache miss the details are queried first. A product the store does not return ends
        // silently, and details found here are not cached.
        if (skuDetails == null) {
            try {
                iabHelper.queryInventoryAsync(true, Arrays.asList(purchasable), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // The helper was disposed while the query ran, so the result is dropped.
                        if (iabHelper == null) {
                            return;
                        }

                        if (result.isFailure()) {
                            notifyPurchaseFail(0, "");
                            return;
                        }
                        SkuDetails skuDetails = inventory.getSkuDetails(purchasable);
                        if (skuDetails != null) {
                            purchase(activity, skuDetails);
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            purchase(activity, skuDetails);
        }
    }

    @Override
    public void checkIfSubscribed(Activity activity, PurchaseListener purchaseListener) {
        // On an emulator nothing is queried and the listener is not called.
        if (isEmulator()) {
            return;
        }
        if (iabHelper == null) {
            logVerbose("IABHelper is null");
            return;
        }
        // The product id depends on the country, through ProductManager.
        final String prodItem = getManager(ProductManager.class).getPurchasableProduct().getProductId();
        this.purchaseListener = purchaseListener;
        try {
            iabHelper.queryInventoryAsync(true, Arrays.asList(prodItem), new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (iabHelper == null) {
                        return;
                    }
                    if (result.isFailure()) {
                        notifyPurchaseFail(0, "");
                        return;
                    }
                    SkuDetails skuDetails = inventory.getSkuDetails(prodItem);
                    if (skuDetails != null) {
                        // Cached so that a later purchase of this id starts its flow without a
                        // query.
                        PurchaseManagerImpl.this.skuDetails.put(prodItem, skuDetails);
                        Purchase purchase = inventory.getPurchase(prodItem);
                        // An owned purchase goes to validation. Not owning the product is reported
                        // as a failure with code 0, the same as a failed query.
                        if (purchase != null) {
                            validatePurchase(purchase);
                        } else {
                            notifyPurchaseFail(0, "");
                        }
                    } else {
                        notifyPurchaseFail(0, "");
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void cancelSubscription(Activity activity, PurchaseListener listener) {
    }

    /**
     * Both notify helpers do nothing when no listener is set.
     */
    private void notifyPurchaseFail(int value, String error) {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFailed(value, error);
        }
    }

    private void notifyPurchaseSuccess(int value) {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseCompleted(value);
        }
    }

    private void purchase(Activity activity, SkuDetails skuDetails) {
        if (skuDetails != null) {
            // "inapp" marks a one-time product. Any other type goes through the subscription flow.
            if (skuDetails.getType().equals("inapp")) {
                launchPurchaseFlow(activity, skuDetails.getSku());
            } else {
                launchPurchaseSubscriptionFlow(activity, skuDetails.getSku());
            }
        }
    }

    private void validatePurchase(final Purchase purchase) {

        purchaseValidator.validate(purchase, new PurchaseValidator.OnPurchaseValidatedListener() {
            @Override
            public void onPurchaseValidated(boolean isValid) {
                if (isValid) {
                    // setPurchaseTime also broadcasts Enabled to partner listeners, before the
                    // data-loaded event below.
                    getManager(V4_WorldWideManager.class).setPurchaseTime(purchase.getPurchaseTime());
                    dispatchEvent(DataLoader.OnDataLoadedListener.class, true, new Processor<DataLoader.OnDataLoadedListener>() {
                        @Override
                        public void process(DataLoader.OnDataLoadedListener value) {
                            value.onDataLoaded();
                        }
                    });
                    notifyPurchaseSuccess(RESULT_PURCHASE_DONE_RETURNING_USER);
                    // Only one-time items are consumed, after the listener has been told of
                    // success. Subscriptions are left owned.
                    if (purchase.getItemType().equals("inapp")) {
                        consumePurchase(purchase);
                    }
                } else {
                    // The rejection path runs on the UI handler: the sku is erased, then the
                    // failure is reported.
                    getUI_Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            erasePurchase(purchase.getSku());
                            notifyPurchaseFail(0, "");
                        }
                    });
                }
            }
        });
    }

    private void erasePurchase(final String sku) {
        logVerbose("erasePurchase: " + sku);
        // Runs a fresh query and removes the sku from the Inventory object that query returns.
        iabHelper.queryInventoryAsync(true, Arrays.asList(sku), new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (inventory != null) {
                    inventory.erasePurchase(sku);
                }
            }
        });
    }

    private void consumePurchase(final Purchase purchase) {
        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // Consumption is only logged. Its outcome never reaches the listener.
                if (iabHelper == null) {
                    return;
                }
                logVerbose("iap consumed: " + result.isSuccess());
            }
        });

    }

    private void launchPurchaseFlow(Activity activity, String sku) {
        // A failed flow passes the store's message to the listener. A completed one goes through
        // validation before success is reported.
        iabHelper.launchPurchaseFlow(activity, sku, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (iabHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    notifyPurchaseFail(0, result.getMessage());
                    return;
                }
                validatePurchase(info);
            }
        });
    }

    private void launchPurchaseSubscriptionFlow(Activity activity, String sku) {
        // Same handling as launchPurchaseFlow, but the store runs its subscription flow.
        iabHelper.launchSubscriptionPurchaseFlow(activity, sku, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (iabHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    notifyPurchaseFail(0, result.getMessage());
                    return;
                }
                validatePurchase(info);
            }
        });
    }

}
