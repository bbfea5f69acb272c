/*
 * Starts a Branch deep-link session on every activity start and turns the referring data into
 * campaign events. Other code first registers BranchCampaign objects with registerWithCampaign.
 * When the referral callback returns, the payload's campaign name is matched against that list,
 * and each match goes to BranchCampaignListener listeners as an instance of the registered
 * subclass. Whether the referral callback succeeds or reports an error, isInitialized is set and
 * OnDDLManagerInitializedListener listeners are notified. A delayed runnable is posted before each
 * session start and cleared by the callback, so its log line marks a callback that never arrived.
 */
package com.syvatro.mypermissions.managers.branchManager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.syvatro.core.interfaces.ApplicationLifeCycleListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.BuildConfig;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DDLManager extends BaseManager implements ApplicationLifeCycleListener, Application.ActivityLifecycleCallbacks {

    /**
     * Written from the Branch callbacks and read through isInitialized(), so it is volatile to
     * make the write visible to other threads.
     */
    private volatile boolean isInitialized;

    /**
     * Kept free of duplicate names by registerWithCampaign. Matching walks this list in order.
     */
    private List<BranchCampaign> campaigns = new ArrayList<>();

    /**
     * Posted by onStart with a 10000 ms delay and removed by callbackHit, so it only logs when
     * neither callback ran first.
     */
    Runnable runnableIfNoCallbackHit = new Runnable() {
        @Override
        public void run() {
            TempLogger.l("IF you got this line, the callback was not called within 10 seconds of reaching the onStartMethod");
        }
    };

    @Override
    protected void init() {
        TempLogger.l("DDL Manager init");

        // Unregistering first keeps a repeated init from adding this object twice, which would run
        // onStart twice per activity start.
        getApplication().unregisterActivityLifecycleCallbacks(this);
        getApplication().registerActivityLifecycleCallbacks(this);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public void onApplicationCreated() {
        TempLogger.l("Application created");
    }

    private Branch.BranchUniversalReferralInitListener universalReferralInitListener = new Branch.BranchUniversalReferralInitListener() {
        @Override
        public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
            // Clears the timeout runnable before the error check, so a failed callback also counts
            // as having arrived.
            callbackHit();
            if (hasBranchError(error)) return;

            final V4_RuntimeManager rtm = getManager(V4_RuntimeManager.class);

            final boolean isBranchTestInstance = V4_RuntimeManager.isNotProduction();
            String callbackName = "universalReferralInitListener";
            TempLogger.l("called branch callback isBranchTestInstance:" + isBranchTestInstance + "\ncallbackName:" + callbackName);

            TempLogger.l("onInitFinished: payload:" + linkProperties.getControlParams() + " , error:" + error);

            processBranchData(linkProperties);
        }
    };
    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            callbackHit();
            if (hasBranchError(error)) return;

            final V4_RuntimeManager rtm = getManager(V4_RuntimeManager.class);

            final boolean isBranchTestInstance = V4_RuntimeManager.isNotProduction();
            String callbackName = "branchReferralInitListener";
            TempLogger.l("called branch callback isBranchTestInstance:" + isBranchTestInstance + "\ncallbackName:" + callbackName);

            TempLogger.l("onInitFinished: payload:" + referringParams + " , error:" + error);

            processBranchData(referringParams);
        }
    };

    /**
     * Chooses between Branch's test and live instances. Debug builds read the stored preference
     * and toggle Branch's test mode to match; every other build type forces the flag true. The
     * instance is live only in release builds or when the flag is false. For example, debug with
     * the preference off gives live, a non-release, non-debug build type gives test, and release
     * gives live.
     */
    private Branch getBranchInstance() {
        final boolean shouldUseTestMode;
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            Log.d("debugBranch", "branch instance: " + Branch.getInstance());
            shouldUseTestMode = getManager(V4_PreferencesManager.class).debugUseBranchTestMode.get();
            if (shouldUseTestMode) {
                Branch.enableTestMode();
            } else {
                Branch.disableTestMode();
            }
            Log.d("debugBranch", "debugShouldUseTestMode = " + shouldUseTestMode);
        } else {
            shouldUseTestMode = true;
        }

        if (!BuildConfig.BUILD_TYPE.equals("release") && shouldUseTestMode) {
            TempLogger.l("using test instance");
            return Branch.getAutoTestInstance(getApplication());
        } else {
            TempLogger.l("using live instance");
            return Branch.getAutoInstance(getApplication());
        }
    }

    /**
     * Skips a campaign whose name is already listed, even if its subclass differs, because
     * contains relies on the name-only equals.
     */
    public void registerWithCampaign(BranchCampaign campaign) {
        TempLogger.l("registerWithCampaign: " + campaign);
        if (!campaigns.contains(campaign)) {
            TempLogger.l("campaigns.add(campaign)");
            campaigns.add(campaign);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every activity start, so a Branch session is started again each time any
        // activity becomes visible.
        onStart(activity);
    }

    private void callbackHit() {
        clearBackgroundTask(runnableIfNoCallbackHit);
    }

    public void onStart(Activity activity) {
        TempLogger.l("getBranchInstance().initSession: data:" + activity.getIntent().getData());
        String branchLibraryVersion = "2.4.7";
        TempLogger.l("Branch version:" + branchLibraryVersion + " -- app start make sure init once");

        // The timeout runnable is posted before initSession so that a callback delivered right
        // away can still remove it.
        int theCallbackShouldTakeLessThanThisTime = 10000;
        postOnBackground(runnableIfNoCallbackHit, theCallbackShouldTakeLessThanThisTime);
        getBranchInstance().
                initSession(branchReferralInitListener, activity.getIntent().getData(), activity);
    }

    /**
     * On error, the manager still marks itself initialized and notifies listeners, so code waiting
     * for initialization is not left blocked. The true return tells the caller to stop processing
     * the payload.
     */
    private boolean hasBranchError(BranchError error) {
        if (error != null) {
            TempLogger.l("branchError!=null");
            TempLogger.l("branchError.getMessage()=" + error.getMessage());
            sendCrashlyticsLog("branchError:%s", error.getMessage());

            isInitialized = true;

            dispatchInitialized();
            return true;
        }
        return false;
    }

    private void processBranchData(LinkProperties linkProperties) {
        for (BranchCampaign storedCampaign : campaigns) {
            TempLogger.l("storedCampaign = " + storedCampaign);

            // The lookup depends only on linkProperties, so every iteration produces the same
            // result and is compared against each stored campaign in turn.
            final BranchCampaign campaign = getCampaign(linkProperties);

            if (campaign == null) {
                TempLogger.l("campaign == null");
            } else if (campaign.equals(storedCampaign)) {
                processBranchCampaign(campaign);
            }
        }
        TempLogger.l("isInitialized = true");
        isInitialized = true;
    }

    private void processBranchData(JSONObject referringParams) {
        TempLogger.l("onInitFinished jsonObject = " + referringParams.toString());
        logInfo(referringParams.toString());

        for (BranchCampaign storedCampaign : campaigns) {
            TempLogger.l("storedCampaign = " + storedCampaign);

            // Parses the whole payload as a base BranchCampaign just to read its name. A payload
            // without "~campaign" leaves the name null, and then no stored campaign matches. With
            // an empty list, nothing is parsed and the method only marks itself initialized and
            // notifies.
            final BranchCampaign campaign = getCampaign(referringParams, BranchCampaign.class);

            if (campaign == null) {
                TempLogger.l("campaign == null");
            } else if (campaign.equals(storedCampaign)) {
                // Re-parses the payload into the registered subclass so listeners get that type
                // with its extra fields. For example, with stored names "A" and "B" and a payload
                // naming "B", only the second iteration matches and one event is dispatched.
                processBranchCampaign(getCampaign(referringParams, storedCampaign.getClass()));
            }
        }
        TempLogger.l("isInitialized = true");
        isInitialized = true;
        dispatchInitialized();
    }

    private void dispatchInitialized() {
        TempLogger.l("dispatchEvent - OnDDLManagerInitializedListener");
        // Gives dispatchEvent a Processor that calls onDDLManagerInitialized on each listener it
        // supplies.
        dispatchEvent(OnDDLManagerInitializedListener.class, new Processor<OnDDLManagerInitializedListener>() {
            @Override
            public void process(OnDDLManagerInitializedListener listener) {
                TempLogger.l("listener.onDDLManagerInitialized()");
                listener.onDDLManagerInitialized();
            }
        });
    }

    private BranchCampaign getCampaign(JSONObject referringParams, Class<? extends BranchCampaign> c) {
        return getGson().fromJson(referringParams.toString(), c);
    }

    /**
     * Builds a name-only probe to find the registered entry. Returns null when the link's campaign
     * was never registered; otherwise it creates a fresh object of the registered class with
     * Tools.createNewInstance and gives it the link's control params.
     */
    private BranchCampaign getCampaign(LinkProperties linkProperties) {
        final BranchCampaign br = new BranchCampaign(linkProperties.getCampaign());
        final int index = campaigns.indexOf(br);
        // campaign from the link was never registered
        if (index < 0) {
            return null;
        }
        final BranchCampaign storedCampaign = campaigns.get(index);
        if (storedCampaign == null) {
            return storedCampaign;
        }
        final BranchCampaign actualCampaign = Tools.createNewInstance(storedCampaign.getClass());
        actualCampaign.setControlParams(linkProperties.getControlParams());
        return actualCampaign;
    }

    private void processBranchCampaign(final BranchCampaign campaign) {
        TempLogger.l("campaign.equals(storedCampaign) - true");
        // The raw listener type lets one dispatch reach listeners declared for any campaign
        // subclass.
        dispatchEvent(BranchCampaignListener.class, new Processor<BranchCampaignListener>() {
            @Override
            public void process(BranchCampaignListener listener) {
                listener.onBranchCampaignDetected(campaign);
            }
        });
    }

    public void logout() {
        TempLogger.l("DDLManager logout");
        // Gets the instance through the same test-or-live selection as session start, so logout
        // goes to the same instance.
        getBranchInstance().logout();
    }

    // <editor-fold desc="Unimplemented ActivityLifecycleCallbacks">
    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
    // </editor-fold>

    public interface OnDDLManagerInitializedListener {
        /**
         * Called after the referral callback finishes or after any callback reports an error, once
         * isInitialized is already true.
         */
        void onDDLManagerInitialized();
    }
}
