/*
 * Declares the app's persisted settings as typed preference fields, each with a storage key, a
 * default, and in some cases a duration in milliseconds and a preferences store. The constructor
 * passes the Default store to the base class, and only the field that names another store,
 * Naranya, sets its own. init makes sure an installation UUID exists, then reads a fixed list of
 * preferences once, between two log lines. PreferencesType maps each logical store to a
 * SharedPreferences file name and mode that the base class asks for through getPreferencesName and
 * getMode.
 */
package com.syvatro.mypermissions.managers;

import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_App;
import com.syvatro.mypermissions.v4.managers.serverApi.ServicesResponseListener;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class V4_PreferencesManager extends PreferencesManager
{
    /**
     * The key string, not the field name, identifies each stored value, so changing a key loses
     * the value stored under the old one. UpgradeManager treats this zero default as a first
     * install.
     */
    public final IntegerPreference appVersion = new IntegerPreference("KEY_appVersion", 0);
    public final StringPreference currentScriptVersion = new StringPreference("KEY_currentScriptsVersion", "");
    public final StringPreference packageName = new StringPreference("KEY_packageName", "");
    public final BooleanPreference userTrackerEnabled = new BooleanPreference("KEY_userTrackerEnabled", true);
    public final BooleanPreference pfrEnabled = new BooleanPreference("KEY_pfrEnabled", false);
    public final BooleanPreference evpnEnabled = new BooleanPreference("KEY_evpnEnabled", false);
    public final LongPreference lastUninstallTriggered = new LongPreference("KEY_lastUninstallTriggered", 0L);
    public final IntegerPreference revokeCounts = new IntegerPreference("KEY_revokeCounts", 0);
    public final BooleanPreference seenRateCard = new BooleanPreference("KEY_seenRateCard", false);
    public final LongPreference installTimestamp = new LongPreference("KEY_installTimestamp", 0L);

    /**
     * The null default lets createUUID tell that no id has been generated yet.
     */
    public final StringPreference installationUUID = new StringPreference("KEY_installationId", null);
    public final StringPreference userStatsId = new StringPreference("KEY_userStatsId", null);

    public final BooleanPreference debugUseBranchTestMode = new BooleanPreference("KEY_debugUseBranchTestMode", false);
    public final StringPreference customDebugEnvironment = new StringPreference("KEY_customDebugEnvironment", "https://");
    public final StringPreference debugUrlRouteFrom = new StringPreference("KEY_debugUrlRouteFrom", "");
    public final StringPreference debugUrlRouteTo = new StringPreference("KEY_debugUrlRouteTo", "");
    public final StringPreference debugPortRouteFrom = new StringPreference("KEY_debugPortRouteFrom", "");
    public final StringPreference debugPortRouteTo = new StringPreference("KEY_debugPortRouteTo", "");
    public final StringPreference debugUrlSubstituteFrom1 = new StringPreference("KEY_debugUrlSubstituteFrom1", "https://");
    public final StringPreference debugUrlSubstituteTo1 = new StringPreference("KEY_debugUrlSubstituteTo1", "https://");
    public final StringPreference debugUrlSubstituteFrom2 = new StringPreference("KEY_debugUrlSubstituteFrom2", "https://");
    public final StringPreference debugUrlSubstituteTo2 = new StringPreference("KEY_debugUrlSubstituteTo2", "https://");
    public final StringPreference debugUrlSubstituteFrom3 = new StringPreference("KEY_debugUrlSubstituteFrom3", "https://");
    public final StringPreference debugUrlSubstituteTo3 = new StringPreference("KEY_debugUrlSubstituteTo3", "https://");
    /**
     * No environment is selected by default, so readers may get null.
     */
    public final PreferenceEnum<Environments> currentEnvironment = new PreferenceEnum<Environments>("KEY_currentEnvironment", Environments.class, null);
    public final PreferenceEnum<NotificationPolicy> notificationsPolicy = new PreferenceEnum<NotificationPolicy>("KEY_notificationsPolicy", NotificationPolicy.class, NotificationPolicy.AsItHappens);
    public final PreferenceEnum<NotificationPolicy> recommendationPolicy = new PreferenceEnum<NotificationPolicy>("KEY_recommendationPolicy", NotificationPolicy.class, NotificationPolicy.AsItHappens);
    public final BooleanPreference apkCrowdSourcingOptIn = new BooleanPreference("KEY_apkCrowdSourcingOptIn", true);
    public final BooleanPreference liveProtectionNotificationState = new BooleanPreference("KEY_liveProtectionNotificationState", true);
    /**
     * The extra argument is one day, 86,400,000 ms.
     */
    public final BooleanPreference apkCrowdSourcingState = new BooleanPreference("KEY_apkCrowdSourcingState", true, TimeUnit.DAYS.toMillis(1));
    /**
     * The extra argument is one minute, 60,000 ms.
     */
    public final BooleanPreference hasScriptsDataCached = new BooleanPreference("KEY_hasScriptsDataCached", false, TimeUnit.MINUTES.toMillis(1));
    /**
     * The key reads "show" while the field says "shown", and stored values follow the key.
     */
    public final BooleanPreference shownDashboardBuyDialog = new BooleanPreference("KEY_showDashboardBuyDialog", false);
    public final BooleanPreference shownWhatsNewDialog = new BooleanPreference("KEY_showWhatsNewDialog", false);
    public final BooleanPreference hasShownPrivacyRiskFactorInfo = new BooleanPreference("KEY_hasShownPrivacyRiskFactorInfo", false);

    //scripts
    public final StringPreference bridgeScript = new StringPreference("KEY_bridgeScript", null);
    public final StringPreference countryIsoCode = new StringPreference("KEY_countryIsoCode", null);
    public final StringPreference bridgeScriptUrl = new StringPreference("KEY_scriptBridgeUrl", null);
    public final BooleanPreference scriptNeedsUpdate = new BooleanPreference("KEY_scriptNeedsUpdate", false);
    //GCM
    public final StringPreference gcmRegistrationId = new StringPreference("KEY_gcmRegistrationId", null);
    public final BooleanPreference debugGCMFlag = new BooleanPreference("KEY_debugGCMFlag", false);
    public final BooleanPreference isGcmRegisteredToServer = new BooleanPreference("KEY_isGcmRegisteredToServer", false);
    //installed packages
    public final PreferenceJson<JS_App[]> installedAndroidPackages = new PreferenceJson<>("KEY_installedAndroidPackages", JS_App[].class, new JS_App[0]);

    /**
     * One hour, 3,600,000 ms, kept in the Naranya store instead of Default.
     */
    public final BooleanPreference shouldPerformNaranyaSubscriptionCheck = new BooleanPreference("KEY_NaranyaSubscriptionCheck", true, DateUtils.HOUR_IN_MILLIS, PreferencesType.Naranya);

    /**
     * The anonymous TypeToken subclass keeps the full generic map type, which a plain class
     * literal would erase. It is paired with an empty HashMap as the default.
     */
    public final PreferenceJson<HashMap<String,ServicesResponseListener.UrlToCache>>  permissionsMapping = new PreferenceJson<>("KEY_onlineServicesData", new TypeToken<HashMap<String, ServicesResponseListener.UrlToCache>>(){}.getType(), new HashMap<>(), PreferencesType.Default);

    public V4_PreferencesManager()
    {
        // Default maps to the "MyPermissions_Preferences" file.
        super(PreferencesType.Default);
    }

    @Override protected void init()
    {
        // Lists the eleven preferences read during init. Preferences not listed here are not read
        // at this point.
        final PreferenceKey[] OBJECTS_TO_INIT = new PreferenceKey[]
            {
                    appVersion,
                    currentScriptVersion,
                    packageName,
                    installTimestamp,
                    currentEnvironment,
                    notificationsPolicy,
                    recommendationPolicy,
                    apkCrowdSourcingOptIn,
                    liveProtectionNotificationState,
                    apkCrowdSourcingState,
                    hasScriptsDataCached,
            };

        logDebug("+------------------ Preferences List ------------------+");
        // The UUID is ensured before the loop, so it exists before any other preference is read
        // here.
        createUUID();
        for (PreferenceKey objectToInit : OBJECTS_TO_INIT) {
            // The returned value is discarded, and the call is made only for whatever get does.
            objectToInit.get();
        }
        logDebug("+------------------ Preferences List End ------------------+");
    }//init

    /**
     * Calling this more than once keeps the existing id, since createUUID only writes when none is
     * stored.
     */
    public void DEBUG_createUUID()
    {
        createUUID();
    }

    private void createUUID()
    {
        // A random type-4 UUID string is stored only when none exists, so the id stays stable
        // across later calls.
        if (installationUUID.get() == null) {
            installationUUID.set(UUID.randomUUID().toString());
        }
    }

    public static enum PreferencesType implements SharedPreferencesType
    {
        /**
         * UpgradeManager reads the old session id from this store's file.
         */
        MP3("MyPermissionsPerferences", 0),
        Services("Services", 0),
        /**
         * Tests uses the same "Services" file name as Services, so both constants point to one
         * file.
         */
        Tests("Services", 0),
        Debug("Debug", 0),
        Permissions("Permissions", 0),
        Scripts("MyPermissions_ScriptsData", 0),
        Default("MyPermissions_Preferences", 0),
        Hikari("Hikari", 0),
        Naranya("Naranya", 0),
        Partner("Partner", 0),
        Analytics("Analytics", 0),
        ScriptsBugReports("MyPermissions_ScriptsBugsReported", 0);

        /**
         * Every constant passes 0 as mode, which is the value of Android's Context.MODE_PRIVATE.
         */
        private String preferencesName;
        private int mode;

        PreferencesType(String prefsName, int mode)
        {
            this.preferencesName = prefsName;
            this.mode = mode;
        }

        @Override public String getPreferencesName()
        {
            return this.preferencesName;
        }

        @Override public int getMode()
        {
            return mode;
        }
    }//PreferencesType

}//V4_PreferencesManager
