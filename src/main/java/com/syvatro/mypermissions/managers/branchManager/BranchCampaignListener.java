/*
 * Callback through which DDLManager hands matched campaign objects to listeners.
 */
package com.syvatro.mypermissions.managers.branchManager;

public interface BranchCampaignListener<T extends BranchCampaign> {
    void onBranchCampaignDetected(T data);
}
