/*
 * Describes a deep-link campaign by its name plus optional link control parameters. Equality and
 * hashing use only the name, so lists can find a registered campaign from a bare name.
 */
package com.syvatro.mypermissions.managers.branchManager;

import com.google.gson.annotations.SerializedName;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;

import java.util.HashMap;

public class BranchCampaign {

    /**
     * Gson fills this field from the "~campaign" key when a referring-params JSON object is parsed
     * into this class or a subclass.
     */
    @SerializedName("~campaign")
    public String campaign;

    /**
     * Stays null until setControlParams is called; the link-properties path fills it from the
     * link.
     */
    public HashMap<String, String> controlParams;

    public BranchCampaign(String campaign) {
        this.campaign = campaign;
    }

    /**
     * Compares only the campaign strings and calls equals on the argument's string. Two instances
     * of different subclasses with the same name are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        TempLogger.l("BranchCampaign::equals");
        if (o == null) {
            TempLogger.l("BranchCampaign::equals - o==null");
            return false;
        }
        BranchCampaign bc = (BranchCampaign) o;
        TempLogger.l("bc.campaign: " + bc.campaign);
        TempLogger.l("this.campaign: " + campaign);
        return bc.campaign.equals(campaign);
    }

    /**
     * Uses the same single field as equals, which keeps hashing consistent with it.
     */
    @Override
    public int hashCode() {
        return campaign.hashCode();
    }

    public void setControlParams(HashMap<String, String> controlParams) {
        this.controlParams = controlParams;
    }

    @Override
    public String toString() {
        return "BranchCampaign{" +
                "campaign='" + campaign + '\'' +
                ", controlParams=" + controlParams +
                '}';
    }
}
