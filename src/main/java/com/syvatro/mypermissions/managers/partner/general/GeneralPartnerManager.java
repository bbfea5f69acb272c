/*
 * Handles the "GeneralPartner" campaign, from receiving a partner token to deciding whether the
 * user counts as a current partner. A token arrives through onBranchCampaignDetected.
 * performValidateToken stores it in PartnerSettings and posts validateTokenRunnable on the
 * background, at once if session data is loaded or after 3000 ms otherwise. The runnable runs
 * Partner.validateToken in a script and dispatches token-validated or token-failed events. A
 * success for this campaign turns off further validation and calls enableCampaign.
 * onApplicationCreated and onDataLoaded retry validation while a stored token is still marked for
 * it. isCurrentPartner depends on the stored paid and grace state, always returns true for the
 * WorldWide_MyPrivacy application type, and starts chained server checks for payment, plan,
 * purchase date and grace. Feedback emails carry the user's serial when the user is a current
 * partner.
 */
package com.syvatro.mypermissions.managers.partner.general;

import com.syvatro.core.interfaces.ApplicationLifeCycleListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.ApplicationType;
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
import com.syvatro.mypermissions.v4.managers.serverApi.PartnerResponseListener;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GeneralPartnerManager extends BaseManager implements Partner,
        BranchCampaignListener<GeneralPartnerCampaign>, PartnerManager.OnPartnerTokenValidatedListener,
        DataLoader.OnDataLoadedListener, DDLManager.OnDDLManagerInitializedListener, ApplicationLifeCycleListener
{
    private PartnerSettings partnerSettings;

    private PreferencesManager preferencesManager;
    private ScriptManager scriptManager;


    @Override
    protected void init()
    {
        scriptManager = getManager(ScriptManager.class);
        preferencesManager = getManager(V4_PreferencesManager.class);
        // The third argument is ten minutes in milliseconds; the debug partner uses one minute.
        partnerSettings = new PartnerSettings(applicationProductName(), preferencesManager, TimeUnit.MINUTES.toMillis(10));

        // An already enabled campaign needs no token check at startup.
        if (partnerSettings.isCampaignEnabled()) {
            partnerSettings.setShouldTokenBeValidated(false);
        }


        // The extra email info is built lazily at send time; it calls isCurrentPartner, which may
        // enable the campaign or start server checks. Without a serial or partner status it
        // returns an empty string.
        getManager(FeedbackManager.class).setExtraEmailInfo(new FeedbackManager.ExtraEmailInfo() {
            @Override
            public String getExtraInfo() {
                String serial = getUser().serial;
                boolean currentPartner = isCurrentPartner();

                logInfo("Serial: "+serial+" isCurrentPartner: "+currentPartner);

                if (serial != null && ! serial.isEmpty() && currentPartner) {
                    return "Serial: "+serial;
                } else {
                    return "";
                }
            }
        });
    }


    @Override
    public boolean isCurrentPartner()
    {
        ApplicationType type = ApplicationType.getType();
        // For WorldWide_MyPrivacy the campaign is enabled on first call and the user counts as a
        // partner whatever the payment state.
        if (type == ApplicationType.WorldWide_MyPrivacy) {
            if (! partnerSettings.isCampaignEnabled()) {
                enableCampaign();
            }
            return true;
        }

        boolean campaignEnabled = partnerSettings.isCampaignEnabled();
        // Checks run only when the status is neither paid nor in grace. Example: enabled, unpaid,
        // with grace makes no request and returns true.
        if (campaignEnabled && ! partnerSettings.getPartnerStatus().isPaid() &&  !partnerSettings.getPartnerStatus().hasGrace() ) {
          checkPartnerPaymentStatus();
        }

        return campaignEnabled && (partnerSettings.getPartnerStatus().isPaid() || partnerSettings.getPartnerStatus().hasGrace() );
    }


    private void checkPartnerPaymentStatus()
    {
        PartnerResponseListener p = new PartnerResponseListener()
        {
            @Override
            public void onRequestCompleted(PartnerResponse partnerResponse)
            {
                // The payment response replaces the stored status; the plan, purchase-date and
                // grace responses are merged into it afterwards.
                partnerSettings.setPartnerStatus(partnerResponse);
                /**
                 * purchaseDate
                 */
                PartnerResponseListener purchaseDate = new PartnerResponseListener()
                {
                    @Override
                    public void onRequestCompleted(PartnerResponse partnerResponse)
                    {

                        mergePartnerResponse(partnerResponse);

                        JS_User user = getUser();
                        user.activationStartDate = partnerSettings.getPartnerStatus().getPurchaseDate();
                        partnerSettings.setUser(user);
                    }
                };
                PartnerResponseListener plan = new PartnerResponseListener()
                {
                    @Override
                    public void onRequestCompleted(PartnerResponse partnerResponse)
                    {
                        mergePartnerResponse(partnerResponse);
                    }
                };


                // Plan and purchase date are requested together, and each response is merged into
                // the stored status through mergePartnerResponse.
                getManager(ServerAPIManager.class).checkPlan(plan);
                getManager(ServerAPIManager.class).checkPurchaseDate(purchaseDate);


                // Decided from the status just stored from the payment response, so grace is
                // requested only when that response says unpaid.
                if (partnerSettings.isCampaignEnabled() && ! partnerSettings.getPartnerStatus().isPaid() ) {
                    logInfo("Campaign is enabled checking grace period");

                    PartnerResponseListener partnerResponseListener = new PartnerResponseListener()
                    {
                        @Override
                        public void onRequestCompleted(PartnerResponse partnerResponse)
                        {
                            PartnerResponse mergePartnerResponse = mergePartnerResponse(partnerResponse);
                            partnerSettings.setPartnerStatus(mergePartnerResponse);


                            // The campaign stays enabled only if the merged status is paid or in
                            // grace. Example: unpaid and no grace turns the flag off, so
                            // isCurrentPartner returns false and starts no further checks.
                            partnerSettings.setCampaignEnabled(partnerSettings.getPartnerStatus().isPaid() || partnerSettings.getPartnerStatus().hasGrace() );
                            reportPartnerStatusChanged(PartnerStatus.GraceUpdated);
                        }
                    };
                    getManager(ServerAPIManager.class).checkPartnerGraceStatus(partnerResponseListener);
                }
            }

            // Merges into the stored status with merge and persists the result, so the plan,
            // purchase-date and grace listeners share one accumulated status.
            public PartnerResponse mergePartnerResponse(PartnerResponse partnerResponse)
            {
                PartnerResponse mergePartnerResponse = partnerSettings.getPartnerStatus().merge(partnerResponse);
                partnerSettings.setPartnerStatus(mergePartnerResponse);
                return mergePartnerResponse;
            }

        };

        getManager(ServerAPIManager.class).checkPartnerPaymentStatus(p);
    }



    /**
     * This instance is registered with DDLManager, and its campaign name filters the
     * token-validation callbacks below.
     */
    private GeneralPartnerCampaign campaign = new GeneralPartnerCampaign();

    @Override
    public String partnerCampaignName()
    {
        return this.campaign.campaign;
    }

    @Override
    public void registerForCampaign()
    {
        getManager(DDLManager.class).registerWithCampaign(campaign);
    }



    @Override
    public void enableCampaign()
    {
        // Enabling also stamps the activation start with the current time and announces Enabled.
        partnerSettings.setCampaignEnabled(true);
        JS_User user = getUser();
        user.activationStartDate = new Date().getTime();
        partnerSettings.setUser(user);
        reportPartnerStatusChanged(PartnerStatus.Enabled);

        // switch off the "MCE" partner campaign
        new PartnerSettings("MCE", preferencesManager, TimeUnit.DAYS.toMillis(365)).setCampaignEnabled(false);
    }


    public void reportPartnerStatusChanged(final Partner.PartnerStatus status)
    {
        dispatchEvent(PartnerStatusListener.class, new Processor<PartnerStatusListener>() {
            @Override
            public void process(PartnerStatusListener partnerStatusListener) {
                partnerStatusListener.onPartnerStatusChanged(status);
            }
        });
    }

    @Override
    public void disableCampaign()
    {
        // Unlike enableCampaign, this sends no status event.
        partnerSettings.setCampaignEnabled(false);
        partnerSettings.resetUser();
    }

    @Override
    public String getActivationDate()
    {
        return Tools.getFormattedDated(getUser().activationStartDate, "dd.MM.yyyy");
    }

    @Override
    public String getExtraSupportData()
    {
        // Adds the formatted activation date to support data, e.g. "Activation Date:" followed by
        // day.month.year.
        return "Activation Date:"+getActivationDate();
    }

    @Override
    public JS_User getUser()
    {
        return partnerSettings.getUser();
    }

    @Override
    public boolean isInGracePeriod()
    {
        return partnerSettings.getPartnerStatus().hasGrace();
    }

    @Override
    public Date gracePeriodExpiration()
    {
        // Wraps the raw graceUntilMillis of the stored status as a Date.
        return new Date(partnerSettings.getPartnerStatus().graceUntilMillis);
    }

    @Override
    public String getPlanString()
    {
        String plan = partnerSettings.getPartnerStatus().getPlan();
        // A missing plan is reported as an empty string.
        return plan == null? "": plan ;
    }

    @Override
    public String applicationProductName()
    {
        return "GeneralPartner";
    }


    // the runnable that is used to validate the token (or rescheduled to test again if we can do it)
    private Runnable validateTokenRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Check and set happen under one lock. The run is skipped when session data has not
            // loaded or another run is already performing validation.
            synchronized (this) {
                if (!getManager(DataLoader.class).hasLoadDataInSession()) {
                    return;
                }
                if (partnerSettings.isPerformingValidateToken()) {
                    return;
                }
                partnerSettings.setPerformingValidateToken(true);
            }

            // The stored token is serialized with Gson and embedded as the argument of
            // Partner.validateToken, which runs after Script.init().
            PartnerToken storedToken = partnerSettings.getStoredToken();
            String script = "\n" +
                    "\n" +
                    "Script.init();\n" +
                    "Partner.validateToken(" + getGson().toJson(storedToken) + ");";

            scriptManager.executeScript(script, new BridgeListenerImpl()
            {
                @Override
                public void onPartnerValidateTokenCompleted(final Integer result)
                {
                    toastDebug("onPartnerTokenValidated: "+result);
                    // Clearing the validating flag lets shouldTokenBeValidated allow a later
                    // attempt.
                    partnerSettings.setValidatingToken(false);

                    // A result of 0 counts as success and any other value as failure. On success
                    // the tokenValidated flag is set for each listener as the event is processed.
                    if (result == 0) {
                        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
                            @Override
                            public void process(PartnerManager.OnPartnerTokenValidatedListener onPartnerTokenValidatedListener) {
                                partnerSettings.setTokenValidated(true);
                                onPartnerTokenValidatedListener.onTokenValidated(campaign.campaign);
                            }
                        });
                    } else {
                        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
                            @Override
                            public void process(PartnerManager.OnPartnerTokenValidatedListener onPartnerTokenValidatedListener) {
                                onPartnerTokenValidatedListener.onTokenFailedToValidate(campaign.campaign);
                            }
                        });
                    }
                }
            });
        }
    };


    @Override
    public void onApplicationCreated()
    {
        // Retries a stored, not yet validated token when the app starts.
        performValidateTokenIfNeeded();
    }



    @Override
    public void onDataLoaded()
    {
        TempLogger.l("Now the data has loaded");
        toastDebug("Data Loaded");
        // Data loading is what the runnable waits for, so validation is attempted again here.
        performValidateTokenIfNeeded();
    }

    public void performValidateTokenIfNeeded()
    {
        if (shouldTokenBeValidated()) {
            TempLogger.l("Attempt to validate token again");
            performValidateToken(partnerSettings.getStoredToken().token);
        }
    }

    private boolean shouldTokenBeValidated()
    {
        if (applicationProductName().equals("myprivacy")) return false;

        // Requires the token to be marked for validation, no validation in progress, and a stored
        // token string.
        return partnerSettings.shouldTokenBeValidated()
                && !partnerSettings.isValidatingToken() && partnerSettings.getStoredToken().token != null;
    }



    @Override
    public void onBranchCampaignDetected(GeneralPartnerCampaign campaign)
    {
        // Campaigns without a token are ignored.
        if (campaign == null) return;
        if ( campaign.token == null) return;
        performValidateToken(campaign.token);
    }

    @Override
    public void onTokenValidated(String campaignName)
    {
        // Events for other campaigns are ignored. On a match, validation is switched off so
        // startup and data-load retries stop, then the campaign is enabled.
        if (! this.campaign.campaign.equals(campaignName)) return;

        partnerSettings.setShouldTokenBeValidated(false);
        enableCampaign();

        sendView("/v4/PM/Token/GeneralPartner/ValidationCompleted");
        getManager(AnalyticsManager.class).sendEvent("Token Validation", new AnalyticsManager.PropertyMap().put("Result","Completed"));
    }

    @Override
    public void onTokenFailedToValidate(String campaignName)
    {
        // A failure leaves shouldTokenBeValidated set by storeToken, so the next app creation or
        // data load tries again.
        if (! this.campaign.campaign.equals(campaignName)) return;
        sendView("/v4/PM/Token/GeneralPartner/ValidationFailure");
        getManager(AnalyticsManager.class).sendEvent("Token Validation", new AnalyticsManager.PropertyMap().put("Result","Failure"));
    }

    @Override
    public void onNoTokenValidationRun()
    {
    }


    public void performValidateToken(String token)
    {
        toastDebug("performValidateTokenGeneral: " + token);

        // Marks validation in progress before storing and scheduling, so shouldTokenBeValidated
        // rejects overlapping attempts. Removing any pending runnable leaves a single queued copy.
        partnerSettings.setValidatingToken(true);
        storeToken(token);
        removeFromOnBackground(validateTokenRunnable);

        if (getManager(DataLoader.class).hasLoadDataInSession()) {
            toastDebug("Data is already loaded, safe to perform validate token");
            postOnBackground(validateTokenRunnable);
        } else {
            toastDebug("Data hasnt loaded yet, store the token for later use, waiting for onDataLoadedEvent");
            // Posted after 3000 ms so session data has time to load before the runnable's check.
            postOnBackground(validateTokenRunnable, 3000);
        }
    }


    private void storeToken(String token)
    {
        TempLogger.l("storing token:" + token);
        PartnerToken partnerToken = new PartnerToken(token);
        partnerSettings.setStoredToken(partnerToken);
        // Stays true until onTokenValidated clears it, which keeps retries going after failures.
        partnerSettings.setShouldTokenBeValidated(true);
    }


    @Override
    public void onPartnerStatusChanged(PartnerStatus status)
    {

    }

    @Override
    public void onDDLManagerInitialized()
    {
        // When a validation is in progress, its outcome will be dispatched later; otherwise
        // listeners are told that no validation ran.
        if (partnerSettings.isValidatingToken()) return;
        dispatchEvent(PartnerManager.OnPartnerTokenValidatedListener.class, new Processor<PartnerManager.OnPartnerTokenValidatedListener>() {
            @Override
            public void process(PartnerManager.OnPartnerTokenValidatedListener onPartnerTokenValidatedListener) {
                onPartnerTokenValidatedListener.onNoTokenValidationRun();
            }
        });
    }
}
