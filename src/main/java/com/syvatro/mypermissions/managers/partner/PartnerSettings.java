/*
 * Saves one partner's state in preferences whose keys include settingsName, so instances with
 * different names keep separate values and instances with the same name share them. It stores the
 * user, the campaign flag, the token, the validated and should-validate flags, and the last
 * partner status. Two flags, isValidatingToken and performingValidateToken, live only in memory
 * and start as false in each new instance.
 */
package com.syvatro.mypermissions.managers.partner;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.partner.models.PartnerToken;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;
import com.syvatro.mypermissions.v4.managers.serverApi.PartnerResponseListener;

public class PartnerSettings {

    private PreferencesManager.PreferenceJson<JS_User> userPref;
    private PreferencesManager preferencesManager;
    private String settingsName;
    private PreferencesManager.BooleanPreference isCampaignEnabled;

    public PreferencesManager.PreferenceJson<PartnerToken> storedTokenPreference;
    public PreferencesManager.BooleanPreference isTokenValidatedPreference;
    public PreferencesManager.BooleanPreference shouldTokenBeValidatedPreference;
    private PreferencesManager.PreferenceJson<PartnerResponseListener.PartnerResponse> partnerStatus;

    /**
     * Kept in memory only and not volatile, unlike isValidatingToken.
     */
    private boolean performingValidateToken = false;

    public PartnerSettings(String settingsName, PreferencesManager preferencesManager, long statusCheckInterval) {
        this.settingsName = settingsName;
        this.preferencesManager = preferencesManager;
        // Keys are built from settingsName; for "Demo" they are "Key_isDemoEnabled",
        // "Key_DemoUser", "KEY_storedDemoTokenPreference" and so on. The Key_/KEY_ prefixes
        // differ, and changing any key string means values already saved under the old key are no
        // longer found.
        this.isCampaignEnabled = preferencesManager.new BooleanPreference("Key_is" + settingsName + "Enabled", false, V4_PreferencesManager.PreferencesType.Partner);
        this.userPref = preferencesManager.new PreferenceJson<JS_User>("Key_" + settingsName + "User", JS_User.class, new JS_User(), V4_PreferencesManager.PreferencesType.Partner);
        // The default is a PartnerToken built with null.
        this.storedTokenPreference = preferencesManager.new PreferenceJson<>("KEY_stored" + settingsName + "TokenPreference", PartnerToken.class, new PartnerToken(null), V4_PreferencesManager.PreferencesType.Partner);
        this.isTokenValidatedPreference = preferencesManager.new BooleanPreference("KEY_is" + settingsName + "TokenValidatedPreference", false, V4_PreferencesManager.PreferencesType.Partner);
        this.shouldTokenBeValidatedPreference = preferencesManager.new BooleanPreference("KEY_should" + settingsName + "TokenBeValidatedPreference", false, V4_PreferencesManager.PreferencesType.Partner);
        // statusCheckInterval goes only to this status preference; the others are created without
        // it.
        this.partnerStatus = preferencesManager.new PreferenceJson<>("KEY_shouldCheck" + settingsName + "PaymentStatus", PartnerResponseListener.PartnerResponse.class, new PartnerResponseListener.PartnerResponse(), statusCheckInterval, V4_PreferencesManager.PreferencesType.Partner);
    }

    public JS_User getUser() {
        return userPref.get();
    }


    public void setUser(JS_User user) {
        userPref.set(user);
    }

    public boolean isCampaignEnabled() {
        return isCampaignEnabled.get();
    }
    public void setCampaignEnabled(boolean isCampaignEnabled) {
        this.isCampaignEnabled.set(isCampaignEnabled);
    }

    public PartnerToken getStoredToken() {
        return storedTokenPreference.get();
    }
    public void setStoredToken(PartnerToken storedToken) {
        storedTokenPreference.set(storedToken);
    }

    /**
     * volatile, so a change made on one thread is seen by reads on other threads; it is never
     * saved.
     */
    private volatile boolean isValidatingToken;
    public boolean isValidatingToken() {
        return isValidatingToken;
    }
    public void setValidatingToken(boolean isValidatingToken) {
        this.isValidatingToken = isValidatingToken;
    }

    /**
     * Returns a boxed Boolean taken from the boolean preference, whose default is false.
     */
    public Boolean getIsTokenValidated() {
        return isTokenValidatedPreference.get();
    }
    public void setTokenValidated(boolean isTokenValidated) {
        this.isTokenValidatedPreference.set(isTokenValidated);
    }

    public boolean shouldTokenBeValidated() {
        return shouldTokenBeValidatedPreference.get();
    }
    public void setShouldTokenBeValidated(boolean shouldTokenBeValidated) {
        this.shouldTokenBeValidatedPreference.set(shouldTokenBeValidated);
    }

    public boolean isPerformingValidateToken() {
        return performingValidateToken;
    }
    public void setPerformingValidateToken(boolean isVerifingPaymentStatus) {
        this.performingValidateToken = isVerifingPaymentStatus;
    }

    public PartnerResponseListener.PartnerResponse getPartnerStatus() {
        return partnerStatus.get();
    }
    public void setPartnerStatus(PartnerResponseListener.PartnerResponse partnerStatus) {
        this.partnerStatus.set(partnerStatus);
    }

    /**
     * Stores a new JS_User, the same kind of object used as this preference's default.
     */
    public void resetUser() {
        userPref.set(new JS_User());
    }
}
