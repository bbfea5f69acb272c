/* Stand-in for the Play Store in-app billing v3 AIDL interface IInAppBillingService (not served by Maven Central).
   Stub is a local binder that answers UNPAID: billing supported, a price for each requested sku, no purchases, and a
   buy intent refused with USER_CANCELED. Only a test's own call to Stub.setPurchasedForTest makes getPurchases
   report a purchase; the caller's signature check still decides whether it counts. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        // Set only by tests, through setPurchasedForTest.
        private static String testItemType, testSku, testPurchaseData, testSignature;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // Unlike the generated AIDL code, which wraps a remote binder in a proxy, this ignores
            // the binder and returns a new local Stub.
            return new Stub();
        }

        /**
         * For tests only: getPurchases(itemType) then reports sku as owned, with purchaseData (or, when null, a
         * minimal purchase JSON for sku made now) and signature. A null sku clears it.
         */
        public static synchronized void setPurchasedForTest(String itemType, String sku, String purchaseData, String signature) {
            if (sku != null && purchaseData == null) {
                purchaseData = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"purchaseToken\":" + JSONObject.quote("test-" + sku) + "}";
            }
            testItemType = itemType;
            testSku = sku;
            testPurchaseData = purchaseData;
            testSignature = signature;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always OK, whatever apiVersion or type, while the Play service answers with an error
            // code for versions or types it does not support.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    try {
                        // Every sku gets the same fixed price and none is filtered out, while the
                        // Play service returns details only for products it knows.
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$2.99")
                                .put("price_amount_micros", 2990000).put("price_currency_code", "USD")
                                .put("title", sku).put("description", sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> purchaseData = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (Stub.class) {
                if (testSku != null && testSku.length() > 0 && (testItemType == null || testItemType.equals(type))) {
                    skus.add(testSku);
                    purchaseData.add(testPurchaseData);
                    signatures.add(testSignature == null ? "" : testSignature);
                }
            }
            // continuationToken is ignored and INAPP_CONTINUATION_TOKEN is never set, so
            // everything comes in one page, while the Play service may split purchases across
            // pages.
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (Stub.class) {
                try {
                    if (testPurchaseData != null && purchaseToken != null
                            && purchaseToken.equals(new JSONObject(testPurchaseData).optString("purchaseToken"))) {
                        setPurchasedForTest(null, null, null, null);
                        return RESULT_OK;
                    }
                } catch (JSONException e) {
                    // a test's own purchase data that is not JSON is never consumed
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
