/* Stand-in for the Branch deep-link SDK's Branch class (not served by Maven Central): no network; initSession hands the
   callback the query parameters of the link the activity was opened with, as the referring params. Like the SDK, which
   answers after its server round trip, it calls back later on the main thread, not from within initSession. */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static Branch instance;

    public static Branch getInstance() {
        return instance;
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * Same as getAutoInstance here; the SDK's version makes the instance use the test key.
     */
    public static Branch getAutoTestInstance(Context context) {
        return getAutoInstance(context);
    }

    /**
     * Empty here; in the SDK it switches sessions to the Branch test key.
     */
    public static void enableTestMode() {
    }

    public static void disableTestMode() {
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject referringParams = new JSONObject();
        BranchError error = null;
        if (data != null && data.isHierarchical()) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    referringParams.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                error = new BranchError(e.getMessage());
            }
        }
        final BranchError result = error;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(referringParams, result);
                }
            });
        }
        return true;
    }

    /**
     * Does nothing; the SDK clears the user identity.
     */
    public void logout() {
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error);
    }
}
