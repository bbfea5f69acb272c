/*
 * Runs the MCE/PSM partner campaign. A token arrives from a detected branch campaign or from
 * storage, and a script validates it; on success a 365-day campaign is enabled for the stored
 * user. Validation waits until DataLoader reports data loaded in the session, and is retried when
 * the application is created and when data loads. Results go out as
 * OnPartnerTokenValidatedListener events, which this manager also receives and filters by campaign
 * name. PartnerSettings keeps all persisted state: the token, the flags and the user.
 */
package com.syvatro.mypermissions.managers.partner.mce;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.ApplicationLifeCycleListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.branchManager.BranchCampaignListener;
import com.syvatro.mypermissions.managers.branchManager.DDLManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.PartnerSettings;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.partner.models.PartnerToken;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;

import java.util.Date;

public class McePartnerManager extends BaseManager implements  Partner, BranchCampaignListener<MceBranchCampaign>, PartnerManager.OnPartnerTokenValidatedListener, DataLoader.OnDataLoadedListener, DDLManager.OnDDLManagerInitializedListener, ApplicationLifeCycleListener {


    @Override
    public String applicationProductName() {
        return "MCE/PSM";
    }

    /**
     * This partner has no grace period, so there is no expiration date and isInGracePeriod is
     * always false.
     */
    @Override
    public Date gracePeriodExpiration() {
        return null;
    }

    @Override
    public boolean isInGracePeriod() {
        return false;
    }

    /**
     * Created in init, so every other method needs init to have run first.
     */
    private PartnerSettings partnerSettings;
    private PreferencesManager preferencesManager;
    private ScriptManager scriptManager;
    /**
     * One campaign instance whose name is used both to register and to filter token events.
     */
    private MceBranchCampaign campaign = new MceBranchCampaign();

    @Override
    protected void init() {
        scriptManager = getManager(ScriptManager.class);
        preferencesManager = getManager(V4_PreferencesManager.class);
        // campaign lasts 365 days
        partnerSettings = new PartnerSettings("MCE",preferencesManager, 31536000000L);

        // Restores the enabled flag when the stored user was activated within the last 365 days;
        // dif must be positive. Example: activated 100 days ago gives 8,640,000,000 ms, which is
        // under 31,536,000,000, so the flag is enabled. This block only ever sets the flag.
        if(getUser()!=null && getUser().activationStartDate!=null){
            long dif = new Date().getTime()-getUser().activationStartDate;
            if(dif>0 && dif<=31536000000L){
                partnerSettings.setCampaignEnabled(true);
            }
        }
    }

    @Override
    public boolean isCurrentPartner() {
        return partnerSettings.isCampaignEnabled();
    }


    @Override
    public String partnerCampaignName() {
        return campaign.campaign;
    }

    @Override
    public void registerForCampaign() {
        getManager(DDLManager.class).registerWithCampaign(campaign);
    }

    /**
     * The activation time is saved on the user before the Enabled event, so listeners calling
     * getActivationDate see the new date; getUser() must not be null.
     */
    @Override
    public void enableCampaign() {
        partnerSettings.setCampaignEnabled(true);
        JS_User user = getUser();
        user.activationStartDate = new Date().getTime();
        partnerSettings.setUser(user);
        reportPartnerStatusChanged(PartnerStatus.Enabled);
    }

    @Override
    public void disableCampaign() {
        partnerSettings.setCampaignEnabled(false);
        partnerSettings.resetUser();
        reportPartnerStatusChanged(PartnerStatus.Disabled);
    }

    /**
     * The manager ignores its own status events and only reports them.
     */
    @Override
    public void onPartnerStatusChanged(final PartnerStatus status) {

    }

    public void reportPartnerStatusChanged(final PartnerStatus status){
        dispatchEvent(PartnerStatusListener.class, new Processor<PartnerStatusListener>() {
            @Override
            public void process(PartnerStatusListener listener) {
                listener.onPartnerStatusChanged(status);
            }
        });
    }

    /**
     * Formats the stored activation timestamp as two-digit day and month with a four-digit year;
     * it needs a user with activationStartDate set.
     */
    @Override
    public String getActivationDate() {
        return Tools.getFormattedDated(getUser().activationStartDate,"dd.MM.yyyy");
    }

    @Override
    public String getExtraSupportData() {
        return "Activation Date:"+getActivationDate();
    }

    @Override
    public JS_User getUser() {
        return partnerSettings.getUser();
    }

    @Override
    public String getPlanString() {
        return getString(R.string.V4_Partner_Organic_AnnualSubscription);
    }

    //region Validate Token

    @Override
    public void onApplicationCreated() {
        // Retries a stored, unvalidated token on app start; the runnable still returns early until
        // data is loaded.
        performValidateTokenIfNeeded();
    }

    /**
     * Loaded data is the condition the validation runnable checks, so this is the main retry point
     * for a token that arrived earlier.
     */
    @Override
    public void onDataLoaded() {
        TempLogger.l("Now the data has loaded");
        toastDebug("Data Loaded");
        performValidateTokenIfNeeded();
    }

    public void performValidateTokenIfNeeded(){
        if(shouldTokenBeValidated()) {
            TempLogger.l("Attempt to validate token again");
            performValidateToken(partnerSettings.getStoredToken().token);
        }
    }

    /**
     * All three must hold: storeToken requested validation, validation has not yet succeeded, and
     * a token value is stored.
     */
    private boolean shouldTokenBeValidated(){
        return partnerSettings.shouldTokenBeValidated() &&
                !partnerSettings.getIsTokenValidated() &&
                partnerSettings.getStoredToken().token!=null;
    }

    @Override
    public void onBranchCampaignDetected(MceBranchCampaign campaign) {
        if(campaign == null)return;
        if(campaign.token == null)return;
        performValidateToken(campaign.token);
    }

    @Override
    public void onTokenValidated(String camapignName) {
        // This manager also receives its own validation events; results for other campaign names
        // are ignored.
        if(!campaign.campaign.equals(camapignName))return;
        enableCampaign();
        sendView("/v4/PM/Token/ValidationCompleted");
        getManager(AnalyticsManager.class).sendEvent("Token Validation", new AnalyticsManager.PropertyMap().put("Result","Completed"));
    }

    @Override
    public void onTokenFailedToValidate(String camapignName) {
        if(!campaign.campaign.equals(camapignName))return;
        // Reports analytics only and changes no setting here, so the stored token stays requested
        // and is retried on a later app creation or data load.
        sendView("/v4/PM/Token/ValidationFailure");
        getManager(AnalyticsManager.class).sendEvent("Token Validation", new AnalyticsManager.PropertyMap().put("Result","Failure"));
    }

    @Override
    public void onNoTokenValidationRun() {
    }

    /**
     * Runs on the background queue and returns early if session data is not loaded. Otherwise it
     * sends the stored token, serialised by Gson, to the script engine: a token abc becomes
     * Partner.validateToken({"token":"abc"}).
     */
    private Runnable validateTokenRunnable = new Runnable() {
        @Override
        public void run() {

            // Locks on the runnable itself so the load check and the validating flag are set
            // together.
            synchronized (this) {
                if(!getManager(DataLoader.class).hasLoadDataInSession())return;
                partnerSettings.setValidatingToken(true);
            }

            final PartnerToken token = partnerSettings.getStoredToken();

            final String script = "\n\nScript.init();\n" +
                    "Partner.validateToken(" + getGson().toJson(token) + ");";

            scriptManager.executeScript(script, new BridgeListenerImpl() {
                @Override
                public void onPartnerValidateTokenCompleted(final Integer result) {
                    toastDebug("onPartnerTokenValidated: "+result);
                    partnerSettings.setValidatingToken(false);
                    // Result 0 means success: the token is marked validated and listeners get
                    // onTokenValidated with this campaign's name. Any other code counts as
                    // failure.
                    if (result == 0) {
                        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
                            @Override
                            public void process(PartnerManager.OnPartnerTokenValidatedListener listener) {
                                partnerSettings.setTokenValidated(true);
                                listener.onTokenValidated(campaign.campaign);
                            }
                        });
                    } else {
                        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
                            @Override
                            public void process(PartnerManager.OnPartnerTokenValidatedListener listener) {
                                listener.onTokenFailedToValidate(campaign.campaign);
                            }
                        });
                    }
                }
            });
        }
    };

    public void performValidateToken(String tokenValue) {
        toastDebug("performValidateTokenMce: "+tokenValue);
        // Set at once so that onDDLManagerInitialized does not report that no validation ran.
        partnerSettings.setValidatingToken(true);
        storeToken(tokenValue);
        // Cancels any queued run, so repeated calls leave one pending validation, which uses the
        // latest token.
        removeFromOnBackground(validateTokenRunnable);

        if(getManager(DataLoader.class).hasLoadDataInSession()) {
            toastDebug("Data is already loaded, safe to perform validate token");
            postOnBackground(validateTokenRunnable);
        }
        else{
            toastDebug("Data hasnt loaded yet, store the token for later use, waiting for onDataLoadedEvent");
            // Retried after 3000 ms; if data is still not loaded then, the runnable returns and
            // onDataLoaded triggers the next attempt.
            postOnBackground(validateTokenRunnable,3000);
        }
    }

    /**
     * Persists the token and requests validation, so performValidateTokenIfNeeded can retry it
     * until it is validated.
     */
    private void storeToken(String tokenValue) {
        TempLogger.l("storing token");
        PartnerToken storedToken = new PartnerToken(tokenValue);
        partnerSettings.setStoredToken(storedToken);
        partnerSettings.setShouldTokenBeValidated(true);
    }
    //endregion


    @Override
    public void onDDLManagerInitialized() {
        // Nothing is reported while a validation runs; otherwise listeners are told that no token
        // validation is running.
        if(partnerSettings.isValidatingToken()){
            return;
        }

        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
            @Override
            public void process(PartnerManager.OnPartnerTokenValidatedListener listener) {
                listener.onNoTokenValidationRun();
            }
        });
    }
}
