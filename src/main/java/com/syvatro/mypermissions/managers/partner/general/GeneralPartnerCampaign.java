/*
 * Deep-link campaign named "GeneralPartner" whose token field GeneralPartnerManager validates.
 */
package com.syvatro.mypermissions.managers.partner.general;

import com.syvatro.mypermissions.managers.branchManager.BranchCampaign;

public class GeneralPartnerCampaign extends BranchCampaign
{
    public GeneralPartnerCampaign()
    {
        super("GeneralPartner");
    }

    public String token;
}
