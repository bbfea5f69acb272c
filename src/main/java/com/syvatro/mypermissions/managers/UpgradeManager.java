/*
 * Runs one-time housekeeping when the app's version changes, and keeps two persisted flags, one
 * for an MP3-era upgrade notice and one for a mandatory upgrade, that other code sets, reads and
 * clears. processUpgrade stores the new version and resets the mandatory flag first. A zero old
 * version counts as a first install and ends there. Otherwise it clears GCM and script cache
 * state, tells the mandatory-upgrade notification handler about the upgrade, then runs two
 * migrations, each gated by how old the previous version was. init must run first, because the
 * flag objects and the preferences reference it creates stay null until then.
 */
package com.syvatro.mypermissions.managers;

import android.os.Build;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_UpgradeMandatory;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;

public class UpgradeManager extends BaseManager
{
    /**
     * Set when an upgrade finds an MP3-era session id; cleared again by onUpgradedFromMp3.
     */
    private PreferencesManager.BooleanPreference needToUpgradeFromMp3;
    /**
     * Reset to false at the start of every processUpgrade, so a value set by setUpgradeIsMandatory
     * lasts only until the next version change.
     */
    private PreferencesManager.BooleanPreference needUpgradeMandatory;

    private V4_PreferencesManager preferencesManager;

    @Override protected void init()
    {
        preferencesManager = getManager(V4_PreferencesManager.class);
        // The qualified inner-class creation binds each flag to this preferences manager instance.
        needToUpgradeFromMp3 = preferencesManager.new BooleanPreference("NeedToUpgradeFromMp3", false);
        needUpgradeMandatory = preferencesManager.new BooleanPreference("needUpgradeMandatory", false);
    }

    public void processUpgrade(final int oldVersion, final int newVersion)
    {
        sendCrashlyticsLog(String.format("processUpgrade(%d,%d)", oldVersion, newVersion));
        // Both writes come before the first-install branch, so they also happen on a fresh
        // install.
        preferencesManager.appVersion.set(newVersion);
        needUpgradeMandatory.set(false);

        // Zero is the declared default of appVersion, so a device with no stored version takes
        // this path.
        if (oldVersion == 0) { //if this is a first install
            preferencesManager.logDebug(" --- First Install ---");
            onFirstInstall();
            return;
        }

        // Cache clearing runs before the version-gated migrations, so it happens on every real
        // upgrade whatever the old version.
        clearCache();
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_UpgradeMandatory.class).onAppUpgraded();
        upgradeMp3ToMp4(oldVersion);
        handlePossibleMultipleAccountsEntriesForSameAccount(oldVersion);

        int sdkVersion = Build.VERSION.SDK_INT;
    }//processUpgrade

    private void onFirstInstall()
    {
        sendCrashlyticsLog("onFirstInstall()");
    }//onFirstInstall

    private void clearCache()
    {
        sendCrashlyticsLog("clearCache()");

        // The stored registration id and the server-registered flag are both cleared before the
        // GCM manager is asked to send the registration id.
        preferencesManager.gcmRegistrationId.clear();
        preferencesManager.isGcmRegisteredToServer.clear();

        getManager(GCM_Manager.class).sendRegIdToServer();//send the new regId to the server

        // Null is written here, which differs from the empty-string default declared for this
        // preference.
        preferencesManager.currentScriptVersion.set(null);
        getManager(PermissionsManager.class).clearCache();
        getManager(PermissionsManager.class).fetchLanguagesTranslations();
    }

    /**
     * Removes all Facebook accounts with a non-numeric (or empty) user id and starts a new scan.
     *
     * @param oldVersion the version being upgraded from
     */
    private void handlePossibleMultipleAccountsEntriesForSameAccount(int oldVersion)
    {
        final int FIRST_WORKING_VERSION = 107;
        // Only upgrades from below 107 continue, so an old version of 106 runs the cleanup and 107
        // returns at once.
        if (oldVersion >= FIRST_WORKING_VERSION) return;
        logInfo("handlePossibleMultipleAccountsEntriesForSameAccount");
        DB_AccountQueryBuilder queryBuilder = new DB_AccountQueryBuilder();
        queryBuilder.setServices(ServiceType.Facebook);
        V4_StorageManager storageManager = getManager(V4_StorageManager.class);
        for (DB_Account account : storageManager.getAccounts(queryBuilder)) {
            logInfo("FOUND ACCOUNT: " + account);
            // matches needs the whole id to be one or more digits, so "12345" is kept while "" or
            // "12a" is removed.
            if (!account.getUserId().matches("\\d+")) {
                storageManager.removeAccounts(account);
            }
        }

        // The rescan runs after the removals and passes an empty id with a listener that overrides
        // nothing.
        getManager(ScriptManager.class).scanServices(new BridgeListenerImpl(){}, new ScriptManager.DB_AccountUniqueId(ServiceType.Facebook, ""));
    }

    private void upgradeMp3ToMp4(int oldVersion)
    {
        // Only old versions up to 76 continue: 76 runs the check, 77 returns.
        if (oldVersion > 76) { //only if when upgrading from older versions
            return;
        }
        sendCrashlyticsLog("upgradeMp3ToMp4(%d)", oldVersion);
        logDebug(" --- Upgrading Mp3 to Mp4 ---");
        // Reads the session id from the MP3 preferences file, with null as its default.
        String oldServerSessionId = preferencesManager.new StringPreference("SERVER_SESSION_ID", null, V4_PreferencesManager.PreferencesType.MP3).get();
        // With no old session id, no notification is sent and the flag stays unset.
        if (oldServerSessionId == null) {return;} //no need to notify users in this case

        getManager(V4_NotificationManager.class).notifyUpgradeFromMp3();
        setUpgradeFromMp3();
    }//upgradeMp3ToMp4

    public void onUpgradedFromMp3()
    {
        needToUpgradeFromMp3.set(false);
    }

    public boolean isUpgradeFromMp3()
    {
        boolean val = needToUpgradeFromMp3.get();
        // Each read is logged with its value, so every caller's check leaves a trace.
        sendCrashlyticsLog("isUpgradeFromMp3:" + val);
        return val;
    }

    public void setUpgradeIsMandatory()
    {
        needUpgradeMandatory.set(true);
    }

    public void setUpgradeFromMp3()
    {
        needToUpgradeFromMp3.set(true);
    }

    public boolean isUpgradeMandatory()
    {
        boolean val = needUpgradeMandatory.get();
        sendCrashlyticsLog("isUpgradeMandatory:" + val);
        return val;
    }
}
