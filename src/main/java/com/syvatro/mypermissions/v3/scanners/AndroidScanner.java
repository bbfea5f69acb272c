/*
 * Lists the device's installed packages and turns each into a SocialAppBean, reusing the bean
 * stored for that package when there is one. It then compares the package ids with the
 * comma-separated list saved under the "Native-appids" preference to report new and uninstalled
 * apps, and saves the new list. Permissions are read from the package manager for each app.
 * Permission-change events reach the base class only for apps that are neither certified nor
 * trusted, and system apps pass only while native apps are shown.
 */
package com.syvatro.mypermissions.v3.scanners;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syvatro.core.BaseApplication;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressLint("NewApi")
public class AndroidScanner extends ServiceScanner{

    /**
     * Set on each scanApps run and read by the new-app loop there.
     */
    private SocialAppBean[] foundApps;
    private String oldAppIdsAsString;

	/**
	 * The app's own package is added in the constructor, so a scan never lists this app itself.
	 */
	private Vector<String> packagesToIgnore = new Vector<String>();
    
	public AndroidScanner(BaseApplication application, SocialService service) {
        super(application, service);
        packagesToIgnore.add(application.getPackageName());
    }
	
	  private SocialAppBean convertType(PackageInfo packageInfo ){
	    	int initVal = 0;
	    	SocialAppBean toReturn = null;
	    	// A bean already stored for this package keeps its stored fields; only its version
	    	// code is refreshed.
	    	SocialAppBean cachedVal = getDbHandler().getSocialAppByServiceAndAppId("android", packageInfo.packageName);
	    	if(cachedVal != null){
	    		initVal = packageInfo.versionCode;
	    		// A negative version code is stored as 0.
	    		cachedVal.setVersionCode(initVal>=0?initVal:0);
	    		toReturn = cachedVal;
	    	}else{
            	toReturn = new SocialAppBean();
            	toReturn.setAppName(packageInfo.applicationInfo.loadLabel(application.getPackageManager()).toString());
                String userImageUrl = "native://"+packageInfo.packageName;
                toReturn.setAppIconUrl(userImageUrl);
                initVal = packageInfo.versionCode;
                toReturn.setVersionCode(initVal<0?0:initVal);
                toReturn.setAppId(packageInfo.packageName);
                toReturn.setScanTimestamp();
                // firstInstallTime exists on the platform from API level 9 on; older releases get
                // -1 as the install time.
                if (Build.VERSION.SDK_INT > 8 ) {
                    toReturn.setInstalledTimestamp(packageInfo.firstInstallTime);
                } else {
                    toReturn.setInstalledTimestamp(-1L);
                }
                // The app counts as a system app only when FLAG_SYSTEM is set in the application
                // flags.
                toReturn.setSystemApp((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
                toReturn.setServiceName("android");
	    	}
            return toReturn;
	    }

    @Override
    protected final void scanApps(AppsScannerListener listener) {
        final List<PackageInfo> installedPackages = application.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        final PackageInfo []  installedApps = installedPackages.toArray(new PackageInfo[installedPackages.size()]);;
        Vector<SocialAppBean> installedApplications = new Vector<SocialAppBean>();

        for(int i = 0 ; i < installedApps.length ; i++){
            PackageInfo packageInfo = installedApps[i];
            if (packagesToIgnore.contains(packageInfo.packageName))
                continue;
        	// A package whose conversion throws is logged and left out of the id list, so if it
        	// was stored before it is then reported as uninstalled.
        	try {
                SocialAppBean app = convertType(packageInfo);
                    installedApplications.add(app);
            }catch (Exception e) {
                logError("Error", e);
            }
        }

        final SocialService allServices[] = servicesManager.getAllSocialServices();
        Vector<SocialAppBean> allApps = new Vector<SocialAppBean>();
        allApps.addAll(installedApplications);
        foundApps = allApps.toArray(new SocialAppBean[allApps.size()]);
        // The stored list has a comma after every id, e.g. "a.b,c.d,".
        oldAppIdsAsString = getManager(MyPreferencesManager.class).getScriptValue("Native-appids");

        if (oldAppIdsAsString == null) {
            oldAppIdsAsString = "";
        }

        // split drops the trailing empty piece, so "a.b,c.d," gives ["a.b", "c.d"].
        final String oldAppIds[] = oldAppIdsAsString.split(",");
        final String newAppIds[] = getAppIds(foundApps);
        // Built in the same comma-after-each-id form, so the whole-id lookup below works against
        // it.
        final String newIdsAsString = getAppIdsAsString(newAppIds);

        for(int i = 0; i < foundApps.length; i++) {
            // The check looks for ",id," inside the stored list, so an id that only ends another
            // stored id (say "b.c" inside "a.b.c,") is still new.
            if (("," + oldAppIdsAsString).indexOf("," + foundApps[i].getAppId()+",")==-1) {
                // One new app id may match several services, and each match is reported.
                for (SocialService socialService : allServices) {
                    if (socialService.matchAppId(foundApps[i].getAppId())==true){
                        servicesManager.foundMatchingApp(socialService);
                    }
                }
                onNewAppDetected(foundApps[i]);
            }
        }
        // An empty stored list splits into one empty string, which is skipped, so it is never
        // taken as uninstalled.
        for (int i = 0; i < oldAppIds.length; i++) {
            // Each id is matched whole, bounded by commas, so an old id that only appears inside
            // another new id is still reported as uninstalled.
            if (oldAppIds[i] != null && oldAppIds[i].length() > 0
                    && ("," + newIdsAsString).indexOf("," + oldAppIds[i] + ",") == -1) {
                onApplicationUninstalled(oldAppIds[i]);
                // The listener hears of the removal before the stored bean is deleted.
                getManager(DB_Manager.class).removeSocialApp(oldAppIds[i]);
            }
        }
        // Saved only after both comparisons have read the old list, so the next scan compares
        // against this one.
        getManager(MyPreferencesManager.class).putScriptValue("Native-appids", newIdsAsString);

        listener.onCompleted();
    }

    @Override
    protected void onPermissionsChanges(SocialAppBean app, String[] group_deltas) {
        // The update time is set before the filter, so it is recorded even when the event is
        // dropped.
        app.setUpdateTimestamp(getManager(AndroidAppsManager.class).getUpdateTime(app));
        final MyPreferencesManager prefManager = getManager(MyPreferencesManager.class);
        // Non-system apps always pass; system apps pass only while native apps are shown.
        if (prefManager.isShowingNativeApps() == true || app.isSystem() == false) {
            if (app.isCertified() == false && app.isTrusted() == false) {
                super.onPermissionsChanges(app, group_deltas);
            }
        }
    }

    @Override
    protected void fetchAppsPermissions(SocialAppBean[] arrApps, AppsPermissionsListener appsPermissionsListener) {
        final ArrayList<AppToUpdate> appsToUpdate = new ArrayList<AppToUpdate>();

        for(SocialAppBean app : arrApps) {
            // Apps that the package manager no longer knows come back null and are left out of the
            // result.
            final AppToUpdate retVal = scanAppPermissions(app,app.getAppId());
            if(retVal!=null)
            	appsToUpdate.add(retVal);
        }

        final AppToUpdate appWithPermissions[] = appsToUpdate.toArray(new AppToUpdate[appsToUpdate.size()]);
        appsPermissionsListener.onCompleted(appWithPermissions);
    }

    protected AppToUpdate scanAppPermissions(SocialAppBean app,String appId) {
        // Stays null when NameNotFoundException is thrown, i.e. the package is gone by the time
        // permissions are read.
        AppToUpdate retVal = null;
        try {
            // GET_PERMISSIONS fills requestedPermissions, which the platform leaves null when a
            // package requests none.
            final PackageInfo packageInfo = application.getPackageManager().getPackageInfo(appId, PackageManager.GET_PERMISSIONS);
            final String permissions[] = packageInfo.requestedPermissions;
            retVal = new AppToUpdate(app, permissions);
        }catch(PackageManager.NameNotFoundException nnfe) {
        }
        return retVal;
    }


    /**
     * Each id is followed by a comma: ["a", "b"] gives "a,b,", and an empty array gives "".
     */
    private String getAppIdsAsString(String appIds[]) {
        StringBuffer toRet = new StringBuffer();
        for(int i = 0; i < appIds.length; i++) {
            toRet.append(appIds[i]).append(",");
        }
        return toRet.toString();
    }

    /**
     * Ids keep the order of the given beans.
     */
    private String[] getAppIds(SocialAppBean[] installedPackages) {
        String appIds[] = new String[installedPackages.length];
        for(int i = 0; i < appIds.length; i++)
            appIds[i] = installedPackages[i].getAppId();
        return appIds;
    }

}
