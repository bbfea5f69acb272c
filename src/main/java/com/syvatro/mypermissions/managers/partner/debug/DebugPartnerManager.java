package com.syvatro.mypermissions.managers.partner.debug;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.MockHttpResponse;
import com.syvatro.mypermissions.managers.partner.PartnerSettings;
import com.syvatro.mypermissions.managers.partner.general.PartnerMockResponses;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;
import com.syvatro.mypermissions.ui.v0.DebugPartnerFeatures;
import com.syvatro.mypermissions.v4.managers.serverApi.PartnerResponseListener;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DebugPartnerManager extends BaseManager implements Partner
{
    private PartnerSettings partnerSettings;
    /**
     * Passed to PartnerSettings so the campaign flag, status and user persist through preferences.
     */
    private V4_PreferencesManager preferencesManager;

    @Override
    protected void init()
    {
        preferencesManager = getManager(V4_PreferencesManager.class);
        // The third argument is one minute in milliseconds; GeneralPartnerManager passes ten
        // minutes here instead.
        partnerSettings = new PartnerSettings(applicationProductName(), preferencesManager, TimeUnit.MINUTES.toMillis(1));
        // Seeds the debug toggles from persisted state so they match after a restart.
        DebugPartnerFeatures.Campaign.setEnabled(partnerSettings.isCampaignEnabled());
        DebugPartnerFeatures.Grace.setEnabled(partnerSettings.getPartnerStatus().hasGrace());
    }

    @Override
    public boolean isCurrentPartner()
    {
        boolean campaignEnabled = DebugPartnerFeatures.Campaign.isEnabled();
        // A paid status needs no recheck; unpaid, including unpaid with grace, starts the server
        // chain on every call.
        if (campaignEnabled && !partnerSettings.getPartnerStatus().isPaid()) {
            checkPartnerPaymentStatus();
        }

        // Reads the status stored at this point, so responses to the checks started above only
        // affect later calls once they have been stored. Example: toggle on, unpaid, grace set
        // gives true; toggle off gives false without any request.
        return campaignEnabled && (partnerSettings.getPartnerStatus().isPaid() || partnerSettings.getPartnerStatus().hasGrace() );
    }


    private void checkPartnerPaymentStatus()
    {
        PartnerResponseListener p = new PartnerResponseListener()
        {
            @Override
            public void onRequestCompleted(PartnerResponse partnerResponse)
            {
                // The payment response replaces the stored status outright; the later
                // purchase-date and grace responses are merged into it instead.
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
                        // The activation start is taken from the merged status's purchase date
                        // rather than the local time used by enableCampaign.
                        user.activationStartDate = partnerSettings.getPartnerStatus().getPurchaseDate();
                        partnerSettings.setUser(user);
                    }
                };
                purchaseDate.mockResponse = new MockHttpResponse<>(200, PartnerMockResponses.get().getMockResponse());
                getManager(ServerAPIManager.class).checkPurchaseDate(purchaseDate);


                // Uses the status just stored from the payment response, so the grace check runs
                // only when that response says unpaid and the persisted campaign flag is still on.
                if (partnerSettings.isCampaignEnabled() && ! partnerSettings.getPartnerStatus().isPaid() ) {
                    logInfo("Campaign is enabled checking grace period");

                    PartnerResponseListener partnerResponseListener = new PartnerResponseListener()
                    {
                        @Override
                        public void onRequestCompleted(PartnerResponse partnerResponse)
                        {
                            PartnerResponse mergePartnerResponse = mergePartnerResponse(partnerResponse);
                            partnerSettings.setPartnerStatus(mergePartnerResponse);

                            DebugPartnerFeatures.Grace.setEnabled(partnerSettings.getPartnerStatus().hasGrace());
                            onPartnerStatusChanged(PartnerStatus.GraceUpdated);
                            if (!partnerSettings.getPartnerStatus().hasGrace()) {
                               partnerSettings.setCampaignEnabled(false);
                            }
                        }
                    };
                    partnerResponseListener.mockResponse = new MockHttpResponse<>(200, PartnerMockResponses.get().getMockResponse());
                    getManager(ServerAPIManager.class).checkPartnerGraceStatus(partnerResponseListener);
                }
            }

            // Merges the new response into the stored status with merge and persists the result,
            // so each listener in the chain builds on the previous one.
            public PartnerResponse mergePartnerResponse(PartnerResponse partnerResponse)
            {
                PartnerResponse mergePartnerResponse = partnerSettings.getPartnerStatus().merge(partnerResponse);
                partnerSettings.setPartnerStatus(mergePartnerResponse);
                return mergePartnerResponse;
            }

        };

        // Each request in the chain gets its own random mock, so payment, purchase date and grace
        // can disagree within one run.
        p.mockResponse = new MockHttpResponse<>(200, PartnerMockResponses.get().getMockResponse());
        getManager(ServerAPIManager.class).checkPartnerPaymentStatus(p);
    }


    @Override
    public void enableCampaign()
    {
        partnerSettings.setCampaignEnabled(true);
        DebugPartnerFeatures.Campaign.setEnabled(true);
        JS_User user = getUser();
        // Stamps activation with the current time in epoch milliseconds.
        user.activationStartDate = new Date().getTime();
        partnerSettings.setUser(user);
        reportPartnerStatusChanged(PartnerStatus.Enabled);
    }

    /**
     * Notifies each PartnerStatusListener reached by dispatchEvent with the given status.
     */
    public void reportPartnerStatusChanged(final PartnerStatus status)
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
        // Clears the persisted flag, both debug toggles and the stored user before announcing
        // Disabled.
        partnerSettings.setCampaignEnabled(false);
        DebugPartnerFeatures.Campaign.setEnabled(false);
        DebugPartnerFeatures.Grace.setEnabled(false);
        partnerSettings.resetUser();
        reportPartnerStatusChanged(PartnerStatus.Disabled);
    }

    @Override
    public void registerForCampaign()
    {

    }



    @Override
    public String getActivationDate()
    {
        // Formats the stored activation millis as day.month.year with two-digit day and month.
        return Tools.getFormattedDated(getUser().activationStartDate, "dd.MM.yyyy");
    }

    @Override
    public JS_User getUser()
    {
        return partnerSettings.getUser();
    }


    @Override
    public String applicationProductName()
    {
        return "DebugPartner";
    }

    @Override
    public String getExtraSupportData()
    {
        return applicationProductName();
    }

    @Override
    public String partnerCampaignName()
    {
        return "DebugPartner";
    }

    @Override
    public boolean isInGracePeriod()
    {
        // Calls isCurrentPartner, which can itself start the server check chain.
        return  isCurrentPartner() && DebugPartnerFeatures.Grace.isEnabled();
    }

    @Override
    public Date gracePeriodExpiration()
    {
        return  new Date(partnerSettings.getPartnerStatus().getExpirationDate());
    }

    @Override
    public String getPlanString()
    {
        return partnerSettings.getPartnerStatus().getPlan();
    }

    @Override
    public void onPartnerStatusChanged(PartnerStatus status)
    {
    }
}
