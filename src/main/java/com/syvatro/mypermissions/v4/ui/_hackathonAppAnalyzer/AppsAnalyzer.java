/*
 * Scores installed apps for suspicious traits from their PackageManager data. After init loads the
 * package manager, the permission weights and the keyboard conflict list, analyze builds an
 * AnalyzedApp for each app id from V4_AndroidAppsManager. It keeps each one both in the apps array
 * and in appsMap by package name, then runs the marking passes that fill each app's
 * AnalyzeResults. The flags cover input method services, launcher activities that do not resolve,
 * receivers for unlock broadcasts and installers outside the trusted list, alongside the average
 * permission weight. getSortedApps then orders the apps by AnalyzeResults.getScore, highest first.
 */
package com.syvatro.mypermissions.v4.ui._hackathonAppAnalyzer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_App;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppsAnalyzer extends BaseManager {
    /**
     * Set in init; the AnalyzedApp and InfoApp constructors read it, so init must run before
     * analyze.
     */
    private PackageManager packageManager;
    /**
     * Weight per requested permission; permissions not listed count 1 in scorePermissions.
     */
    private HashMap<String,Integer> permissionScore = new HashMap<String, Integer>();
    /**
     * Lookup of analyzed apps by package name, used by the passes that start from intent query
     * results; entries are only added, never removed.
     */
    private HashMap<String, AnalyzedApp> appsMap = new HashMap<String, AnalyzedApp>();
    /**
     * Null until analyze runs, which hasApps checks; afterwards it holds only the apps whose
     * package info could be read, in the order their ids were returned.
     */
    private AnalyzedApp[] apps;
    /**
     * Permissions scored as conflicts only for apps that markKeyboards marks as keyboards.
     */
    private List<String> conflictingWithKeyboard;


    @Override
    protected void init() {
        packageManager = getPackageManager();
        permissionScore.put("com.android.browser.permission.READ_HISTORY_BOOKMARKS", 10);
        permissionScore.put("android.permission.SYSTEM_ALERT_WINDOW", 10);
        permissionScore.put("android.permission.RECEIVE_MMS",5);
        permissionScore.put("android.permission.READ_SMS",5);
        permissionScore.put("android.permission.SEND_SMS",8);
        permissionScore.put("android.permission.READ_CALL_LOG",5);
        permissionScore.put("android.permission.WRITE_CALL_LOG",5);
        permissionScore.put("android.permission.CALL_PHONE",5);
        permissionScore.put("android.permission.READ_LOGS",3);
        permissionScore.put("android.permission.RECORD_AUDIO",7);
        permissionScore.put("android.permission.CAMERA",7);
        permissionScore.put("android.permission.PROCESS_OUTGOING_CALLS", 10);
        permissionScore.put("android.permission.READ_CALENDAR",5);
        permissionScore.put("android.permission.ACCESS_FINE_LOCATION",7);
        permissionScore.put("android.permission.ACCESS_NETWORK_STATE",7);

        // WRITE_CONTACTS and WRITE_SETTINGS have no weight in permissionScore, so as conflicts
        // they add 1 each; contains scans this list once per requested permission of a keyboard
        // app.
        conflictingWithKeyboard = Arrays.asList(

                "com.android.browser.permission.READ_HISTORY_BOOKMARKS",

                "android.permission.READ_CALENDAR",

                "android.permission.WRITE_CONTACTS",

                "android.permission.READ_CALL_LOG",

                "android.permission.SEND_SMS",

                "android.permission.WRITE_SETTINGS",

                "android.permission.WRITE_CALL_LOG",

                "android.permission.READ_LOGS",

                "android.permission.CALL_PHONE",

                "android.permission.CAMERA",

                "android.permission.PROCESS_OUTGOING_CALLS"

        );
    }


    /**
     * Sorts a copy, so apps keeps analyze order, and analyze must have run because a null apps
     * array cannot be wrapped. Collections.sort is stable, so apps with equal scores also keep
     * that order, and getScore is recomputed on every comparison.
     */
    public ArrayList<AnalyzedApp> getSortedApps() {
        ArrayList<AnalyzedApp> res = new ArrayList<AnalyzedApp>(Arrays.asList(apps));
        Collections.sort(res, new Comparator<AnalyzedApp>() {
            @Override
            public int compare(AnalyzedApp lhs, AnalyzedApp rhs) {
                int lhsScore = lhs.getResults().getScore();
                int rhsScore = rhs.getResults().getScore();
                // highest score first
                return lhsScore < rhsScore ? 1 : (lhsScore > rhsScore ? -1 : 0);
            }
        });
        return res;
    }


    public void analyze() throws Exception{
        JS_App[] appIds = getManager(V4_AndroidAppsManager.class).getAllAppIdsNew(false);
        // Sized for every id; slots of ids that fail to resolve stay empty, and i counts only the
        // filled ones.
        apps = new AnalyzedApp[appIds.length];
        int i = 0;
        for (JS_App appId : appIds) {
            try {
                String appIdStr = appId.getAppId();
                // The constructor throws NameNotFoundException when the package can no longer be
                // found; that app is skipped and i is not advanced.
                AnalyzedApp aApp = new AnalyzedApp(appIdStr);
                // A repeated id would leave two array entries but only the later one in the map,
                // so passes driven by appsMap would update just that one.
                appsMap.put(appIdStr, aApp);
                apps[i++] = aApp;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // drop the slots of apps that could not be resolved
        apps = Arrays.copyOf(apps, i);

        // markKeyboards must run before scorePermissions, because scorePermissions reads isKeyboard
        // to count conflicts.
        markKeyboards();
        // The remaining passes each set a separate flag and read none of the others, so their
        // order among themselves does not change the results.
        markHiddenActivities();
        scorePermissions();
        markUserPresenceReceivers();
        markForeignOrigin();
    }



    public boolean hasApps() {
        // True after any analyze call, even if no package could be resolved and apps is empty.
        return apps != null;
    }



    // Check for keyboards
    public int markKeyboards(){
        // Marks and counts apps that declare a service guarded by BIND_INPUT_METHOD, the
        // permission an input method service requires; analyze ignores the returned count.
        int res = 0;
        for (AnalyzedApp app : apps) {
            if(app.servicesInfo.length != 0) {
                for (InfoService info : app.servicesInfo) {
                    if(info.permission != null && info.permission.equals("android.permission.BIND_INPUT_METHOD")){
                        app.results.isKeyboard = true;
                        res++;
                        // Stopping at the first matching service counts each keyboard app once,
                        // however many input method services it has.
                        break;
                    }
                }
            }
        }
        return res;
    }


    // Check for hidden activities
    public void markHiddenActivities() {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // GET_DISABLED_COMPONENTS makes this list include launcher activities that are currently
        // disabled, so they can be tested below.
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(launcherIntent, PackageManager.GET_DISABLED_COMPONENTS);

        for(ResolveInfo info : launchers)  {
            String packageName = info.activityInfo.packageName;
            AnalyzedApp app = appsMap.get(packageName);
            if(app == null) {
                continue;
            }

            Intent i = new Intent();
            i.setComponent(new ComponentName(packageName, info.activityInfo.name));

            // check if activity can be launched
            List<ResolveInfo> ri = packageManager.queryIntentActivities(i, 0);
            // The explicit query uses no flags, so a disabled launcher activity resolves to
            // nothing and the app is flagged; an app with no activities in its package info is
            // flagged too. With several launcher activities, the last one checked decides, and
            // apps without a launcher activity are never flagged.
            app.results.hasHiddenActivities = (ri == null || ri.size() == 0 || app.activityInfo.length == 0);

        }
    }



    public void scorePermissions() {
        // Example: an app requesting READ_SMS (5), CAMERA (7) and an unlisted permission (1)
        // totals 13 over 3 permissions, a permissionsScore of about 4.33; if it is a keyboard,
        // CAMERA is its only listed conflict, giving 7 over 1 conflict, so 7.
        for (AnalyzedApp app : apps) {
            String[] permissions = app.appInfo.permissions;
            float ttlScore = 0;
            int ttlConflicts = 0;
            float conflictingPermissionsScore = 0;
            // permissions is never null (InfoApp swaps null for an empty array); an empty array
            // gives a permissions score of 0.
            for(String permission : permissions){
                Integer score = permissionScore.get(permission);
                if(score == null) score = 1;
                if(app.results.isKeyboard && conflictingWithKeyboard.contains(permission)){
                    conflictingPermissionsScore += score;
                    ttlConflicts++;
                }
                ttlScore += score;
            }

            app.results.permissionsScore = permissions.length == 0 ? 0 : (ttlScore / app.appInfo.permissions.length);
            app.results.conflictingPermissionsWithKeyboard = conflictingPermissionsScore / ttlConflicts; //NaN is ok, toInt is 0
        }
    }



    public void markUserPresenceReceivers(){
        // Apps with a receiver for any of these unlock actions are flagged; the names are matched
        // exactly as written.
        String[] broadcastNames = new String[]{
                "android.intent.action.USER_PRESENT",
                "com.teslacoilsw.widgetlocker.intent.UNLOCKED",
                "com.jiubang.goscreenlock.unlock",
                "com.jiubang.goscreenlock.appunlock"
        };

        for(String name : broadcastNames){
            Intent launcherIntent = new Intent(name);
            List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(launcherIntent,0);
            if(broadcastReceivers != null && broadcastReceivers.size() >0){
                for(ResolveInfo receiver : broadcastReceivers){
                    String packageName = receiver.activityInfo.packageName;
                    AnalyzedApp app = appsMap.get(packageName);
                    if(app == null) continue;
                    // The flag is only ever set here, so one matching action among several is
                    // enough.
                    app.results.waitForUserPresence = true;
                }
            }

        }

    }

    public void markForeignOrigin() {

        String[] trustedInstallationList = {
                "com.android.vending"
        };
        // Only the one installer package in the list counts as trusted.
        List<String> trustedInstallationSources = new ArrayList<String>(Arrays.asList(trustedInstallationList));

        for (AnalyzedApp app : apps) {
            // A null or empty installer name, or any installer outside the list, makes the app
            // foreign unless its certificate passes the debug check below.
            if(app.appInfo.installationSource == null ||
                    app.appInfo.installationSource.length() == 0 ||
                    !trustedInstallationSources.contains(app.appInfo.installationSource)){
                app.results.foreignOrigin = true;
                // Only the first signature is examined, parsed as an X.509 certificate to read its
                // issuer name.
                Signature sig = app.appInfo.signatures[0];
                try {
                    final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    final Certificate cert = cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                    final Principal name = ((X509Certificate) cert).getIssuerDN();
                    String dnName = name.getName();
                    // An issuer containing CN=Android Debug clears the flag again, so debug-signed
                    // builds are not scored as foreign.
                    if (dnName.contains("CN=Android Debug")) {
                        app.results.foreignOrigin = false;
                    }
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
            }
        }
    }




    private class PermissionScore{

        private final int value;
        private final String permissions;

        public PermissionScore(String permissions, int value) {
            this.permissions = permissions;
            this.value = value;
        }
    }

    /**
     * Inner class, so it needs the enclosing analyzer's packageManager. It copies the package's
     * app, activity, receiver and service details at construction, while results is filled in
     * later by the analyze passes.
     */
    public class AnalyzedApp{
        static final int allAppInfo = 24063;

        AnalyzeResults results = new AnalyzeResults() ;

        InfoApp appInfo;
        InfoActivity[] activityInfo;
        InfoReceiver[] receiversInfo;
        InfoService[] servicesInfo;

        public AnalyzedApp(String appId) throws PackageManager.NameNotFoundException {
            // NameNotFoundException from getPackageInfo propagates to analyze, which skips the
            // app.
            PackageInfo pi = packageManager.getPackageInfo(appId, allAppInfo);
            //Elements of interest:
            //App info:
            appInfo = getAppInfo(pi);
            //Activities:
            activityInfo = getActivitiesInfo(pi);
            //Receivers:
            receiversInfo = getReceiversInfo(pi);
            //Services:
            servicesInfo = getServicesInfo(pi);
        }

        @Override
        public String toString() {
            return appInfo.packageName + " res(" + results + ")";
        }



        private InfoService[] getServicesInfo(PackageInfo pi) {
            ServiceInfo[] services =  pi.services;
            // Null component arrays become empty ones so the passes can iterate and test length
            // without null checks; activities and receivers follow the same rule.
            if(services == null) return new InfoService[0];
            InfoService[] res = new InfoService[services.length];
            int j=0;
            for (ServiceInfo info : services) {
                res[j++] = new InfoService(info);
            }
            return res;
        }

        private InfoReceiver[] getReceiversInfo(PackageInfo pi) {
            ActivityInfo[] receivers =  pi.receivers;
            if(receivers == null) return new InfoReceiver[0];
            InfoReceiver[] res = new InfoReceiver[receivers.length];
            int j=0;
            for (ActivityInfo info : receivers) {
                res[j++] = new InfoReceiver(info);
            }
            return res;
        }

        private InfoActivity[] getActivitiesInfo(PackageInfo pi) {
            ActivityInfo[] activities =  pi.activities;
            if(activities == null) return new InfoActivity[0];
            InfoActivity[] res = new InfoActivity[activities.length];
            int j=0;
            for (ActivityInfo info : activities) {
                res[j++] = new InfoActivity(info);
            }
            return res;
        }

        private InfoApp getAppInfo(PackageInfo pi) {
            return new InfoApp(pi);
        }

        /**
         * Same value as getAppPackageName: both return the package name, which is also the appsMap
         * key.
         */
        public String getAppId() {
            return appInfo.packageName;
        }

        public String getAppName() {
            return appInfo.appName;
        }

        public AnalyzeResults getResults() {
            return results;
        }

        public String getAppPackageName() {
            return appInfo.packageName;
        }
    }

    public class AnalyzeResults{
        public boolean isKeyboard;
        public boolean hasHiddenActivities;
        public boolean waitForUserPresence;
        public boolean foreignOrigin;
        public float conflictingPermissionsWithKeyboard;
        public float permissionsScore;

        @Override
        public String toString() {
            return "keyboard: " + isKeyboard + ", hidden: " + hasHiddenActivities;
        }

        /**
         * Example: a keyboard (2) with a conflict score of 7 adds 1 + 7 for 10, and hidden
         * activities add 4 for 14. Above the threshold, a permissionsScore of 4.33 gives 18.33,
         * which the compound assignment narrows to the int 18. A keyboard with no conflicts and no
         * other flag scores 2, so it ends at 0.
         */
        public int getScore() {
            int score = 0;
            if(isKeyboard) {
                score += 2; //2 pts for keyboard
                // A NaN conflict score from scorePermissions fails this test, so a keyboard with
                // no conflicting permissions adds nothing here.
                if( conflictingPermissionsWithKeyboard > 0)
                    score += 1 + (int)conflictingPermissionsWithKeyboard;
            }
            if(hasHiddenActivities) score += 4;
            if(waitForUserPresence) score += 2;
            if(foreignOrigin) score += 5;

            if(score > 2){ //only apps above the threshold get the permissions score added
                score += permissionsScore;
            } else {
                score = 0; //apps at or below the threshold score nothing
            }
            return score;
        }

        public String asString() {
            return null;
        }
    }

    /**
     * Snapshot of the package-level details one AnalyzedApp needs, taken once at construction.
     */
    private class InfoApp{

        private final boolean enabled;
        private final String packageName;
        private final boolean systemApp;
        private final Signature[] signatures;
        private final String[] permissions;
        private final String installationSource;
        private final String appName;

        public InfoApp(PackageInfo info) {
            ApplicationInfo ai =  info.applicationInfo;
            // Tests the FLAG_SYSTEM bit of the application flags, which marks apps installed in
            // the system image.
            systemApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
            enabled = ai.enabled;
            packageName = info.packageName;
            signatures = info.signatures;
            permissions = info.requestedPermissions == null ? new String[0] : info.requestedPermissions ;
            // May return null for sideloaded packages; markForeignOrigin treats null as foreign.
            installationSource = packageManager.getInstallerPackageName(packageName);
            appName = info.applicationInfo.loadLabel(packageManager).toString();
        }
    }

    private class InfoActivity{
        private final String activityName;
        private final String affinity;
        private final String processName;
        private final String permission;
        private final boolean enabled;
        private final boolean exported;
        private final int uiOptions;
        private final int launchMode;
        private final int flags;

        public InfoActivity(ActivityInfo info) {
            activityName = info.name;
            affinity = info.taskAffinity;
            processName = info.processName;
            permission = info.permission;
            enabled = info.enabled;
            exported = info.exported;
            uiOptions = info.uiOptions;
            launchMode = info.launchMode;
            flags = info.flags;
        }
    }
    /**
     * Receivers are described by ActivityInfo in package info, so this copies the same fields as
     * InfoActivity.
     */
    private class InfoReceiver{
        private final String activityName;
        private final String affinity;
        private final String processName;
        private final String permission;
        private final boolean enabled;
        private final boolean exported;
        private final int uiOptions;
        private final int launchMode;
        private final int flags;

        public InfoReceiver(ActivityInfo info) {
            activityName = info.name;
            affinity = info.taskAffinity;
            processName = info.processName;
            permission = info.permission;
            enabled = info.enabled;
            exported = info.exported;
            uiOptions = info.uiOptions;
            launchMode = info.launchMode;
            flags = info.flags;
        }
    }
    /**
     * Copy of one service's ServiceInfo fields; markKeyboards tests its permission against
     * BIND_INPUT_METHOD.
     */
    private class InfoService{
        private final String activityName;
        private final String permission;
        private final String processName;
        private final boolean enabled;
        private final boolean exported;
        private final int flags;

        public InfoService(ServiceInfo info) {
            activityName = info.name;
            permission = info.permission;
            processName = info.processName;
            enabled = info.enabled;
            exported = info.exported;
            flags = info.flags;
        }
    }
}
