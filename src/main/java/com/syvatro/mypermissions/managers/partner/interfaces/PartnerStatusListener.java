/*
 * Callback for partner campaign status changes, such as enable or disable.
 */
package com.syvatro.mypermissions.managers.partner.interfaces;

public interface PartnerStatusListener {
    public void onPartnerStatusChanged(Partner.PartnerStatus status);
}
