/*
 * Contract for a partner campaign integration: checking, enabling and disabling the campaign, and
 * reporting the activation date, user, plan text and grace period. Status changes are received
 * through PartnerStatusListener.
 */
package com.syvatro.mypermissions.managers.partner.interfaces;

import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;

import java.util.Date;

public interface Partner extends PartnerStatusListener{
    public boolean isCurrentPartner();
    public String partnerCampaignName();
    public String applicationProductName();
    public void registerForCampaign();
    public void enableCampaign();
    public void disableCampaign();
    public String getActivationDate();
    public String getExtraSupportData();
    public JS_User getUser();
    public String getPlanString();
    public Date gracePeriodExpiration();
    public boolean isInGracePeriod();
    /**
     * Status values passed to onPartnerStatusChanged.
     */
    public enum PartnerStatus{Enabled,Disabled,GraceUpdated};
}
