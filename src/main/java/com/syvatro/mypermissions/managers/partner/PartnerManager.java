/*
 * Gathers the partner managers and acts as a single Partner by passing each query to the "current
 * partner", meaning the first one in the list whose isCurrentPartner returns true. init builds the
 * list in a fixed order (General, Mce, Debug, WorldWide), so that order decides which partner wins
 * when more than one claims the user. init also registers the install-referrer listener and asks
 * every partner to register for its campaign. The list stays null until init runs, so no query
 * works before then.
 */
package com.syvatro.mypermissions.managers.partner;

import com.syvatro.core.interfaces.ApplicationLifeCycleListener;
import com.syvatro.core.managers.InstallReferrerManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.branchManager.DDLManager;
import com.syvatro.mypermissions.managers.partner.debug.DebugPartnerManager;
import com.syvatro.mypermissions.managers.partner.general.GeneralPartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.mce.McePartnerManager;
import com.syvatro.mypermissions.managers.partner.worldwide.V4_WorldWideManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;

import io.branch.referral.InstallListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PartnerManager extends BaseManager implements ApplicationLifeCycleListener, DDLManager.OnDDLManagerInitializedListener, Partner {

    private List<Partner> partners;

    /**
     * @return Is the device/user a Partner.
     */
    public boolean isCurrentPartner(){
        // Same test as isPartner: true only when some partner in the list claims the device.
        return getCurrentPartner() != null;
    }

    /**
     * Asks each partner to register itself for a campaign.
     */
    public void registerForCampaign(){
        // The list must already be filled, which is why init adds all partners before calling
        // this.
        for (Partner p : partners) p.registerForCampaign();
    }

    /**
     * @return the partner user if they are a partner.
     */
    @Override
    public JS_User getUser() { return getCurrentPartner().getUser(); }

    @Override
    public boolean isInGracePeriod() {
        // The && stops early when there is no partner, so the null current partner is never
        // dereferenced.
        return isPartner() && getCurrentPartner().isInGracePeriod();
    }

    @Override
    public Date gracePeriodExpiration() {
        if(!isPartner()){
            return null;
        }
        return getCurrentPartner().gracePeriodExpiration();
    }

    @Override
    public String getPlanString() {
        // With no current partner this returns "" rather than null.
        return getCurrentPartner() == null ? "" : getCurrentPartner().getPlanString();
    }

    /**
     *
     * @return the current partner or null.
     */
    public Partner getCurrentPartner() {
        // Walks the list in init order and returns the first match, so each call rescans the list.
        for(Partner p: partners){
            if(p.isCurrentPartner()){
                return p;
            }
        }
        return null;
    }

    /**
     * These campaign hooks do nothing at this level; per-partner campaign handling goes through
     * registerForCampaign.
     */
    @Override
    public void enableCampaign() { }
    @Override
    public void disableCampaign() { }
    @Override
    public String partnerCampaignName() { return null; }

    @Override
    public void onPartnerStatusChanged(PartnerStatus newPartnerStatus){
        if(newPartnerStatus == PartnerStatus.Disabled){

        }
    }

    @Override
    protected void init() {
        // The list is rebuilt on every init, and the order of the add calls sets each partner's
        // priority.
        partners  = new ArrayList<>();
        partners.add(getManager(GeneralPartnerManager.class));
        partners.add(getManager(McePartnerManager.class));
        partners.add(getManager(DebugPartnerManager.class));
        partners.add(getManager(V4_WorldWideManager.class));

        getManager(InstallReferrerManager.class).registerInstallRefererrer(InstallListener.class);
        registerForCampaign();
        scheduleGracePeriodUpdate();
    }

    private void scheduleGracePeriodUpdate() {
    }
    @Override
    public String getActivationDate() {
        // As with getPlanString, no current partner gives "" instead of null.
        if(getCurrentPartner() == null) {
            return "";
        } else {
            return getCurrentPartner().getActivationDate();
        }
    }
    @Override
    public void onApplicationCreated() {
    }

    @Override
    public void onDDLManagerInitialized() {
    }

    /**
     * Gets the product name and the extra data from the current partner, then passes both to
     * V4_RuntimeManager; a current partner must exist, because both getters dereference it.
     */
    public void performContactSupport() {
        String product  = applicationProductName();
        String extraData = getExtraSupportData();

        V4_RuntimeManager runtimeManager = getManager(V4_RuntimeManager.class);
        runtimeManager.contactCustomerSupport(product, extraData);
    }
    @Override
    public String getExtraSupportData() {
        // Like applicationProductName below, this assumes a current partner exists, because
        // getCurrentPartner returns null when none matches.
        return getCurrentPartner().getExtraSupportData();
    }

    @Override
    public String applicationProductName() {
        return getCurrentPartner().applicationProductName();
    }

    /**
     * Callbacks for the three results of a token check: no check was run, the token was accepted,
     * or it was rejected.
     */
    public interface OnPartnerTokenValidatedListener{
        void onNoTokenValidationRun();
        void onTokenValidated(String token);
        void onTokenFailedToValidate(String token);

    }

    public boolean isPartner() {
        return getCurrentPartner() != null;
    }
}
