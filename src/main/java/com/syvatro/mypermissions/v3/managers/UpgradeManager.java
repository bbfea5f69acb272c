/*
 * Runs version-specific upgrade steps. Each call first clears the cache expiration of the
 * certified-apps, trusted-apps and permissions-groups keys. Then it acts on the exact current
 * version code. Version 39 with the native-scan notification flag set posts that notification,
 * schedules the scans task and signs in anonymously. Otherwise version 47 records an app-open
 * timestamp, and version 51 resets the stored state of two services.
 */
package com.syvatro.mypermissions.v3.managers;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NativeScanFeatureNotification;
import com.syvatro.mypermissions.managers.scheduledTasks.RunScansTask;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.managers.serverApi.AnonymousSigninResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;

public class UpgradeManager extends BaseManager {

    @Override
    protected void init() {
    }

    public void processUpgrade() {
        MyPreferencesManager preferencesManager = getManager(MyPreferencesManager.class);
        preferencesManager.clearExpiration(MyPreferencesManager.CertifiedApps_CacheKey);
        preferencesManager.clearExpiration(MyPreferencesManager.TrustedApps_CacheKey);
        preferencesManager.clearExpiration(MyPreferencesManager.PermissionsGroups_CacheKey);

        // Versions are matched exactly. At version 39 with the flag off, control reaches the else
        // branch, where neither 47 nor 51 matches, so only the expiration clearing happens.
        if (application.getVersionCode() == 39 && preferencesManager.showNewNativeScanNotification()) {
            // OnUpgrade -- Show notification
            getManager(MyNotificationManager.class).getNotificationProcessor(NativeScanFeatureNotification.class).postNotification(null);
            getManager(TaskSchedulerManager.class).addTask(RunScansTask.getScheduledTask());
            getManager(UserManager.class).anonymousSignIn(new AnonymousSigninResponseListener() {
                @Override
                protected void processServerResponseOk(AnonymousBean data) {
                    UpgradeManager.this.toastDebug("Anonymously Signed in upon install!!");
                }
            });
        } else {
            if (application.getVersionCode() == 47) preferencesManager.markAppOpenTimestamp();
            if (application.getVersionCode() == 51) {
                // For each key with a registered service, the service is marked unscanned, its
                // stored apps are deleted and its stored old app ids value is set to empty; keys
                // with no service are skipped.
                for (String serviceKey : new String[] {"twitter", "foursquare"}) {

                    SocialService twitterService = getManager(SocialNetworksManager.class).getService(serviceKey);

                    if (twitterService != null) {
                        twitterService.setScanned(false);
                        getManager(DB_Manager.class).getSocialAppAlertDB_Handler().deleteAppsForService(serviceKey);
                        preferencesManager.putScriptValue(twitterService.getOldAppIdsKey(), "");
                    }
                }
            }
        }
    }
}
