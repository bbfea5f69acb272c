/*
 * Builds per-service summaries of the stored social apps. A refresh reads every app from the
 * database handler and drops apps outside the chosen service, hidden system apps and revoked apps.
 * It sorts the rest into shared permission-group collectors and stores the surviving array and its
 * counts in a CacheResults entry keyed by service key, or "AllServices" for null. Getters with no
 * argument read the entry for the filter service set by the last refresh. The collectors are
 * cleared at the start of each refresh, so they hold only the latest refresh's service.
 * getAggregatedData skips the cache, reads the database directly and marks each app it returns as
 * posted.
 */
package com.syvatro.mypermissions.v3.managers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.LastUsedAppsScriptExecuter;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.PermissionsGroupServer;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SocialAppsCache extends BaseManager {
    /**
     * Holds one collector per group, created lazily by getGroupCollector and reused afterwards;
     * its contents come only from the most recent refresh, whichever service that refresh was for.
     */
    private HashMap<PermissionsGroups, PermissionsGroupCollector> groupsMap = new HashMap<PermissionsGroups, PermissionsGroupCollector>();

    /**
     * Keyed by getCacheKey. Entries last until clearCache. Reading a service that was never
     * refreshed creates an empty entry with an empty array and zero counts.
     */
    private HashMap<String, CacheResults> cacheResults = new HashMap<String, CacheResults>();

    /**
     * Null means no service filter; the no-argument getters and refreshAppsCache() read this
     * value.
     */
    private SocialService filterByService;

    private AppsUpdateManager appsUpdateManager;
    private SocialNetworksManager servicesManager;
    private DB_Manager dbManager;

    /**
     * The other methods use these three fields without null checks, so init has to run before any
     * of them.
     */
    @Override
    protected void init() {
        appsUpdateManager = getManager(AppsUpdateManager.class);
        servicesManager = getManager(SocialNetworksManager.class);
        dbManager = getManager(DB_Manager.class);
    }

    /**
     * Drops every per-service entry; the group collectors keep their apps until the next refresh
     * clears them.
     */
    public synchronized void clearCache() {
        cacheResults.clear();
        appsUpdateManager.clear();
    }

    /**
     * The apps cache is rebuilt for the current filter first, then UserManager is asked for
     * trusted and certified apps, and the old-apps check runs last.
     */
    public synchronized void refreshCache() {
        refreshAppsCache();
        getManager(UserManager.class).getTrustedApps();
        getManager(UserManager.class).getCertifiedApps();
        checkOldApps();
    }

    public synchronized void refreshAppsCache() {
        refreshAppsCache(filterByService);
    }

    /**
     * Refreshing for an explicit service also makes it the filter that the no-argument getters
     * read afterwards.
     */
    public synchronized void refreshAppsCache(SocialService service) {
        refreshAppsCache(service, true);
    }

    public synchronized void refreshAppsCache(SocialService service, boolean setAsFilter) {
        if (setAsFilter) {
            filterByService = service;
        }

        logInfo("DEBUG -- Refreshing Apps Cache");

        // Every collector is emptied first; without this, each refresh would add the same apps to
        // a group again.
        for (PermissionsGroups group : PermissionsGroups.values()) {
            getGroupCollector(group).clear();
        }

        SocialAppBean[] allApps = dbManager.getSocialAppAlertDB_Handler().getAllApps();
        ArrayList<SocialAppBean> finalApps = new ArrayList<SocialAppBean>();
        boolean showSystem = isShowingSystem();

        for (int i = 0; i < allApps.length; i++) {
            SocialAppBean app = allApps[i];
            String appServiceKey = app.getServiceKey();

            // A null service skips this check, so apps of every service pass.
            if (service != null && !appServiceKey.equals(service.getKey())) {
                continue;
            }

            if (!showSystem && app.isSystem()) {
                continue;
            }

            if (app.wasRevoked()) {
                continue;
            }

            // Apps no longer in alert are moved back to the App state and persisted through
            // appsUpdateManager before grouping.
            if (app.isNoLongerAlert()) {
                app.setState(SocialAppBean.AlertState.App);
                appsUpdateManager.updateApp(app);
            }

            SocialAppBean.AppPermissions permissions = app.getPermissions();
            boolean addedToGroup = false;

            // An app without permission data is skipped if native. Otherwise it is placed under
            // PersonalInfo only when its service has no permissions scanner script URL. An app
            // whose service has such a script is left out of this refresh.
            if (permissions == null) {
                if (app.isNative()) continue; // native apps without permissions are not counted
                SocialService appService = getManager(SocialNetworksManager.class).getService(appServiceKey);
                if (appService == null) {
                    logWarning("******************************************************************");
                    logWarning("WHAT THE HELL??? IS THERE REALLY NO SERVICE OF TYPE: " + appServiceKey);
                    logWarning("******************************************************************");
                } else if (appService.getPermissionsScannerScriptUrl() == null) {
                    addedToGroup = true;
                    getGroupCollector(PermissionsGroups.PersonalInfo).add(app);
                }
            } else {
                // Each group with at least one permission adds the app once. Keys unknown to
                // getGroups map to OtherInfo, so groups "post" and "xyz" place the app in
                // ActOnYourBehalf and OtherInfo, and two unknown keys add it to OtherInfo twice.
                for (SocialAppBean.AppPermissionsGroup group : permissions.getGroups()) {
                    if (group.getPermissions().length != 0) {
                        addedToGroup = true;
                        PermissionsGroups permissionsGroup = PermissionsGroups.getGroups(group.getKey());
                        getGroupCollector(permissionsGroup).add(app);
                    }
                }
            }

            // Only apps placed in at least one collector reach allApps and the counts.
            if (addedToGroup) {
                finalApps.add(app);
            }
        }


        // The entry for this service key is overwritten in place, so callers holding it see the
        // new values.
        CacheResults cacheResults = getCacheResults(service);
        cacheResults.allApps = finalApps.toArray(new SocialAppBean[finalApps.size()]);

        cacheResults.unusedApps = 0;
        cacheResults.pendingApps = 0;
        cacheResults.alertsApps = 0;

        // Trusted or certified apps are not counted. Pending counts every other app, and unused
        // and alert are subsets of it. Example: with 5 apps, 1 of them trusted and 2 of the other
        // 4 unused and 1 in alert, the result is pending 4, unused 2, alerts 1.
        for (SocialAppBean app : cacheResults.allApps) {
            if (app.isTrusted() || app.isCertified()) {
                continue;
            }

            if (app.isUnused()) cacheResults.unusedApps++;
            if (app.isAlert()) cacheResults.alertsApps++;
            cacheResults.pendingApps++;
        }
    }

    /**
     * Creates and stores an empty entry on first lookup, so the getters never return null for a
     * service.
     */
    private CacheResults getCacheResults(SocialService service) {
        String key = getCacheKey(service);

        CacheResults results = this.cacheResults.get(key);
        if (results == null) {
            results = new CacheResults();
            this.cacheResults.put(key, results);
        }
        return results;
    }

    protected String getCacheKey(SocialService service) {
        return service == null ? "AllServices" : service.getKey();
    }

    /**
     * Broadcasts the count with this package and its launcher activity class name; nothing is sent
     * when no launcher activity is found.
     */
    public void setBadge(int badge) {
        String launcherClassName = getLauncherClassName();

        if (launcherClassName == null) return;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", application.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        application.sendBroadcast(intent);
    }

    /**
     * Queries every MAIN/LAUNCHER activity and returns the first one whose package matches this
     * app, ignoring case, or null if none match.
     */
    public String getLauncherClassName() {
        PackageManager pm = application.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(application.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    public SocialService getFilterService() {
        return filterByService;
    }

    /**
     * The no-argument getters use the current filter, so they report the last refreshed service,
     * or all services when the filter is null.
     */
    public final int getAlertsApps() {
        return getAlertsApps(filterByService);
    }

    public int getAlertsApps(SocialService service) {
        return getCacheResults(service).alertsApps;
    }

    public final int getUnusedApps() {
        return getUnusedApps(filterByService);
    }

    public int getUnusedApps(SocialService service) {
        return getCacheResults(service).unusedApps;
    }

    public final int getPendingApps() {
        return getPendingApps(filterByService);
    }

    public int getPendingApps(SocialService service) {
        return getCacheResults(service).pendingApps;
    }

    public SocialAppBean[] getAllApps() {
        return getAllApps(filterByService);
    }

    public SocialAppBean[] getAllApps(SocialService service) {
        return getCacheResults(service).allApps;
    }

    // APPS - CHECK OLD APPS
    private void checkOldApps() {
        // Each service is marked as checked before its scan starts, so the check is recorded even
        // if the scan never reports back.
        for (SocialService service : servicesManager.getUserServices()) {
            if (getManager(MyPreferencesManager.class).needToCheckOldApps(service)) {
                getManager(MyPreferencesManager.class).justCheckedOldApps(service);
                checkOldApps(service);
            }
        }
    }

    /**
     * Only services with a last-used script URL are scanned; for any other service the call does
     * nothing.
     */
    public void checkOldApps(SocialService service) {
        if (service.getLastUsedScriptUrl() != null) {
            servicesManager.scanLastUsed(service, new LastUsedAppsScriptExecuter.LastUsedAppsScriptExecutionListenerImpl() {
                // The database handler is fetched once when the listener is built and is reused
                // for every callback.
                final SocialAppsDB_Handler appDB_Handler = dbManager.getSocialAppAlertDB_Handler();

                @Override
                public void onScriptEnded(int appsScanned) {
                    super.onScriptEnded(appsScanned);
                }

                @Override
                public void updateLastUsed(String appId, boolean isOld) {
                    // Only the first stored match for the app id is updated; an empty result means
                    // the app is gone and nothing is written.
                    SocialAppBean[] apps = appDB_Handler.getSocialAppByAppId(appId);
                    if (apps.length == 0) return; // App isn't found (anymore);

                    SocialAppBean app = apps[0];
                    // Skips the database write when the stored unused flag already equals the scan
                    // result.
                    if (app.isUnused() == isOld) return;

                    app.setOld(isOld);
                    appsUpdateManager.updateApp(app);
                }
            });
        }
    }

    /**
     * The group server is passed only when the collector is first created, so an existing
     * collector keeps the server it started with.
     */
    public PermissionsGroupCollector getGroupCollector(PermissionsGroups group) {
        PermissionsGroupCollector collector = groupsMap.get(group);

        PermissionsGroupServer groupServer = servicesManager.getPermissionsGroup(group.key);

        if (collector == null) {
            collector = new PermissionsGroupCollector(group, groupServer);
            groupsMap.put(group, collector);
        }

        return collector;
    }

    public boolean isShowingSystem() {
        return getManager(MyPreferencesManager.class).isShowingNativeApps();
    }

    /**
     * Flips the preference and then rebuilds the cache for the current filter, so counts reflect
     * the new system-app setting at once.
     */
    public void toggleShowSystemApps() {
        getManager(MyPreferencesManager.class).toggleShowNativeApps();
        refreshAppsCache();
    }

    /**
     * Counts apps flagged as a notification or already shown, skipping system apps when they are
     * hidden. Each counted app is marked as posted and saved. Newest is the unshown app with the
     * latest scanned timestamp. An empty database gives zeros, a null newest and an empty app
     * array from the empty varargs.
     */
    public final AggregatedAlertsData getAggregatedData() {
        ArrayList<SocialAppBean> appsInNotification = new ArrayList<SocialAppBean>();
        ArrayList<String> services = new ArrayList<String>();
        int totalAlerts = 0;

        SocialAppBean[] allApps = dbManager.getSocialAppAlertDB_Handler().getAllApps();
        if (allApps == null || allApps.length == 0) {
            return new AggregatedAlertsData(0, 0, null);
        }

        SocialAppBean newest = null;
        long newestTimestamp = 0;

        for (SocialAppBean app : allApps) {
            if (!isShowingSystem() && app.isSystem()) continue;
            if (!app.isNotification() && !app.hasNotificationShown()) continue;

            long scannedTimestamp = app.getScannedTimestamp();
            boolean isNotificationShown = app.hasNotificationShown();

            // The strict comparison against a start of 0 means apps with a timestamp of 0 or less
            // are never chosen, and on a tie the first app wins.
            if (!isNotificationShown && newestTimestamp < scannedTimestamp) {
                newest = app;
                newestTimestamp = scannedTimestamp;
            }

            totalAlerts++;
            appsInNotification.add(app);
            app.onNotificationPosted();
            appsUpdateManager.updateApp(app);
            // Services are counted once per distinct key; for example, three apps from two
            // services give totalServices 2.
            if (!services.contains(app.getServiceKey())) services.add(app.getServiceKey());
        }

        return new AggregatedAlertsData(services.size(), totalAlerts, newest, appsInNotification.toArray(new SocialAppBean[appsInNotification.size()]));
    }

    /**
     * Each group pairs its drawable and string resource ids with the key used to match permission
     * group keys in app data and in servicesManager.
     */
    public enum PermissionsGroups {
        ActOnYourBehalf(
                R.drawable.dashboard_icon__your_behalf_125x125px, R.drawable.header_icon__your_behalf_white_96x96px, R.string.PermissionsGroup_YourBehalf1Single, R.string.PermissionsGroup_YourBehalf1, R.string.PermissionsGroup_YourBehalf2, R.string.PermissionsGroup_FilterLabel_YourBehalf, R.string.ViewPager_EmptyList_Permissions_Act, "post")
        , KnowYourLocation(
        R.drawable.dashboard_icon__your_location_125x125px, R.drawable.header_icon__your_location_white_96x96px, R.string.PermissionsGroup_YourLocation1Single, R.string.PermissionsGroup_YourLocation1, R.string.PermissionsGroup_YourLocation2, R.string.PermissionsGroup_FilterLabel_YourLocation, R.string.ViewPager_EmptyList_Permissions_Location, "location")
        , ReadInboxAndContacts(
        R.drawable.dashboard_icon__inbox_contacts_125x125px, R.drawable.header_icon__inbox_contacts_white_96x96px, R.string.PermissionsGroup_YourInboxContacts1Single, R.string.PermissionsGroup_YourInboxContacts1, R.string.PermissionsGroup_YourInboxContacts2, R.string.PermissionsGroup_FilterLabel_YourInboxContacts, R.string.ViewPager_EmptyList_Permissions_Read, "inbox")
        , UseFilesAndPictures(
        R.drawable.dashboard_icon__picture_files_125x125px, R.drawable.header_icon__pictures_files_white_96x96px, R.string.PermissionsGroup_YourPicturesFiles1Single, R.string.PermissionsGroup_YourPicturesFiles1, R.string.PermissionsGroup_YourPicturesFiles2, R.string.PermissionsGroup_FilterLabel_YourPicturesFiles, R.string.ViewPager_EmptyList_Permissions_Use, "media")
        , PersonalInfo(
        R.drawable.dashboard_icon__personal_info_125x125px, R.drawable.header_icon__personal_info_whtie_96x96px, R.string.PermissionsGroup_YourPersonalInfo1Single, R.string.PermissionsGroup_YourPersonalInfo1, R.string.PermissionsGroup_YourPersonalInfo2, R.string.PermissionsGroup_FilterLabel_YourPersonalInfo, R.string.ViewPager_EmptyList_Permissions_Personal, "info")
        , OtherInfo(
        R.drawable.dashboard_icon__other_info_125x125px, R.drawable.header_icon__other_info_white_96x96px, R.string.PermissionsGroup_YourOtherInfo1Single, R.string.PermissionsGroup_YourOtherInfo1, R.string.PermissionsGroup_YourOtherInfo2, R.string.PermissionsGroup_FilterLabel_YourOtherInfo, R.string.ViewPager_EmptyList_Permissions_Other, "other");

        public final int dashboardIconId;
        public final int label1;
        public final int label1_single;
        public final int label2;
        public final int filterLabelId;
        public final int headerIconId;

        public final int viewPagerPermissionsLabel;

        public final String key;

        /**
         * Arguments arrive in a different order than the fields are declared: dashboard icon,
         * header icon, single first line, first line, second line, filter label, empty-list label,
         * key.
         */
        PermissionsGroups(int iconId, int headerIconId, int firstLineIdSingle, int firstLineId, int secondLineId, int filterLabelId, int viewPagerPermissionsLabel, String key) {
            this.dashboardIconId = iconId;
            this.headerIconId = headerIconId;
            this.label1_single = firstLineIdSingle;
            this.label1 = firstLineId;
            this.label2 = secondLineId;
            this.key = key;
            this.filterLabelId = filterLabelId;
            this.viewPagerPermissionsLabel = viewPagerPermissionsLabel;
        }

        /**
         * An unknown or null key falls back to OtherInfo, because equals on null returns false.
         */
        public static final PermissionsGroups getGroups(String key) {
            for (PermissionsGroups group : PermissionsGroups.values()) {
                if (group.key.equals(key)) return group;
            }

            return PermissionsGroups.OtherInfo;
        }
    }

    /**
     * Inner class, so it uses the outer manager's application to decode its fallback icons.
     */
    public class PermissionsGroupCollector {
        private ArrayList<SocialAppBean> apps = new ArrayList<SocialAppBean>();
        private Bitmap dashboardIcon, filterIcon;
        /**
         * Starts at -1 and becomes a real count only after clear; every refresh clears all
         * collectors first, so the count is valid after any refresh.
         */
        private int unhandledApps = -1;

        public final PermissionsGroups group;
        private PermissionsGroupServer groupServer;

        public PermissionsGroupCollector(PermissionsGroups group, PermissionsGroupServer groupServer) {
            this.group = group;

            this.groupServer = groupServer;
        }

        public int getAppsCount() {
            return apps.size();
        }

        /**
         * Returns a copy, so callers can change the list without touching the collector.
         */
        public List<SocialAppBean> getAppsAsList() {
            return new ArrayList<SocialAppBean>(apps);
        }

        /**
         * Loads the icon on first use from the group server when one exists, or from the bundled
         * drawable otherwise, then caches it; a null result is loaded again on the next call.
         */
        public Bitmap getDashboardIcon() {
            return dashboardIcon != null ? dashboardIcon :
                    groupServer != null ?
                            (dashboardIcon = groupServer.getDashboardIcon())
                            : (dashboardIcon = BitmapFactory.decodeResource(application.getResources(), group.dashboardIconId));
        }

        /**
         * Uses the same lazy caching as the dashboard icon, with the same drawable id as its
         * fallback.
         */
        public Bitmap getFilterIcon() {
            return filterIcon != null ? filterIcon :
                    groupServer != null ?
                            (filterIcon = groupServer.getFilterIcon())
                            : (filterIcon = BitmapFactory.decodeResource(application.getResources(), group.dashboardIconId));
        }

        public void clear() {
            apps.clear();
            unhandledApps = 0;
        }

        /**
         * Pending counts only apps that are neither certified nor trusted, as in the cache's own
         * counts.
         */
        public void add(SocialAppBean app) {
            apps.add(app);
            if (!app.isCertified() && !app.isTrusted()) unhandledApps++;
        }

        public int getPendingAppsCount() {
            return unhandledApps;
        }
    }

    /**
     * The fields are private but the enclosing class sets them directly, since nested class
     * members are visible to it.
     */
    public class CacheResults {
        private SocialAppBean[] allApps = new SocialAppBean[0];
        private int unusedApps, pendingApps, alertsApps;
    }

    /**
     * The constructor is private, so instances come only from getAggregatedData.
     */
    public final class AggregatedAlertsData {
        private SocialAppBean[] appIds;
        private SocialAppBean newest;

        private int totalServices = 0;
        private int totalAlerts = 0;

        private AggregatedAlertsData(int totalServices, int totalAlerts, SocialAppBean newest, SocialAppBean... appIds) {
            this.appIds = appIds;
            this.totalServices = totalServices;
            this.totalAlerts = totalAlerts;
            this.newest = newest;
        }

        public final int getTotalServices() {
            return totalServices;
        }

        public final int getTotalAlerts() {
            return totalAlerts;
        }

        public SocialAppBean getNewest() {
            return newest;
        }

        public SocialAppBean[] getApps() {
            return appIds;
        }

        /**
         * Ids are in the same order as getApps.
         */
        public String[] getAppsIds() {
            String[] ids = new String[appIds.length];
            for (int i = 0; i < appIds.length; i++) ids[i] = appIds[i].getAppId();
            return ids;
        }
    }
}
