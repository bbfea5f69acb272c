/*
 * Holds one partner token value; Gson serialises it for the validation script.
 */
package com.syvatro.mypermissions.managers.partner.models;

public class PartnerToken {
    public PartnerToken(String token) {
        this.token = token;
    }
    public String token;
}
