/*
 * Keeps the WorldWide partner's user record as a JSON preference and decides from it whether this
 * partner is active. init creates the three preferences and then moves any legacy subscription
 * time into the record's activation date. The partner counts as current when either the legacy
 * time or the activation date is set. setPurchaseTime saves a new activation date and broadcasts
 * Enabled to every PartnerStatusListener. The campaign and grace-period hooks are empty or return
 * fixed values.
 */
package com.syvatro.mypermissions.managers.partner.worldwide;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.productManager.ProductManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class V4_WorldWideManager extends BaseManager implements Partner {

    /**
     * Holds the JS_User record. Callers change the object that getUser returns and then call set
     * to persist it.
     */
    private PreferencesManager.PreferenceJson<JS_User> userPref;
    /**
     * Legacy purchase time in milliseconds. A value of 0 means it was never set or has already
     * been migrated.
     */
    private PreferencesManager.LongPreference userSubscribeTime;
    private PreferencesManager.StringPreference userSubscribeEmail;

    @Override
    protected void init() {
        userPref = getManager(V4_PreferencesManager.class).new PreferenceJson<>("KEY_WorldWideUser", JS_User.class, new JS_User());
        userSubscribeTime = getManager(V4_PreferencesManager.class).new LongPreference("KEY_userSubscribedTime", 0L);
        userSubscribeEmail = getManager(V4_PreferencesManager.class).new StringPreference("KEY_userSubscribedEmail", "");
        // The migration has to run after the preferences above are created, because it reads them.
        // On later starts it is a no-op once the legacy value is 0.
        upgradeUserPrefFromOldVersion();
    }

    // Moves the legacy subscription time into the user's activation date
    private void upgradeUserPrefFromOldVersion() {
        if (userSubscribeTime.get() == 0) {
            return;
        }
        JS_User user = getUser();
        // An existing nonzero activation date wins. In that case the legacy value is left as it is
        // and still makes isCurrentPartner true.
        if (user.activationStartDate != null && user.activationStartDate != 0L) {
            return;
        }
        // Example: legacy 1500 and activation null gives activationStartDate 1500 and legacy 0, so
        // the next init returns at the first check.
        user.activationStartDate = userSubscribeTime.get();
        userSubscribeTime.set(0L);
        userPref.set(user);
    }

    @Override
    public void disableCampaign() {

    }

    @Override
    public void enableCampaign() {

    }

    @Override
    public Date gracePeriodExpiration() {
        return null;
    }

    @Override
    public String getActivationDate() {
        // Null means the user was never activated. A stored 0L is not null, so it is formatted
        // instead of returning "".
        Long activationDate = getUser().activationStartDate;
        if (activationDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // format(Object) takes a Number as epoch milliseconds and renders
            // day.month.four-digit-year in the default time zone.
            return sdf.format(activationDate);
        } else {
            return "";
        }
    }

    @Override
    public String getExtraSupportData() {
        // With no activation date this yields just "PurchaseDate:".
        return "PurchaseDate:" + getActivationDate();
    }

    @Override
    public String applicationProductName() {
        return getManager(ProductManager.class).getApplicationProductName();
    }

    @Override
    public JS_User getUser() {
        // A missing record is replaced by a fresh one and stored, so callers always get a non-null
        // object backed by the preference.
        if (userPref.get() == null)
            userPref.set(new JS_User());
        return userPref.get();
    }

    @Override
    public String getPlanString() {
        return getString(R.string.V4_Partner_Organic_AnnualSubscription);
    }

    @Override
    public void onPartnerStatusChanged(PartnerStatus status) {
    }

    @Override
    public boolean isCurrentPartner() {
        return userSubscribeTime.get() > 0 || hasActivationDate();
    }

    @Override
    public boolean isInGracePeriod() {
        return false;
    }

    @Override
    public void registerForCampaign() {
    }

    @Override
    public String partnerCampaignName() {
        return "WorldWide";
    }

    private boolean hasActivationDate(){
        // The null check has to come first so the Long is not unboxed while null. Zero and
        // negative values count as no date.
        return getUser().activationStartDate != null && getUser().activationStartDate > 0;
    }

    public void setPurchaseTime(long time) {
        JS_User user = getUser();
        user.activationStartDate = time;
        // The date is persisted before the event goes out, so listeners that call getUser see the
        // new value.
        userPref.set(user);

        dispatchEvent(PartnerStatusListener.class, new Processor<PartnerStatusListener>() {
            @Override
            public void process(PartnerStatusListener value) {
                value.onPartnerStatusChanged(PartnerStatus.Enabled);
            }
        });
    }
}
