/*
 * Branch campaign created with the name psm, plus a public field holding a token.
 */
package com.syvatro.mypermissions.managers.partner.mce;

import com.syvatro.mypermissions.managers.branchManager.BranchCampaign;

public class MceBranchCampaign extends BranchCampaign {
    public MceBranchCampaign() {
        super("psm");
    }

    public String token;
}
