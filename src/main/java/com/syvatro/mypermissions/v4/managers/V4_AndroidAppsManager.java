/*
 * Wraps PackageManager queries for installed packages (icons, install checks, APK size, stream and
 * checksum metadata) and keeps a cached list of JS_App entries in
 * V4_PreferencesManager.installedAndroidPackages. Each list change reads the stored array into a
 * mutable list, edits it and writes the whole array back. The synchronized methods serialize those
 * read-modify-write cycles on this manager instance. getAllAppIdsNew expects
 * updateInstalledAppsLists to have filled the cache first. Uninstalling hands off to the system
 * uninstall screen and learns of the return through a static lifecycle listener on the calling
 * activity's class.
 */
package com.syvatro.mypermissions.v4.managers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import com.syvatro.core.exceptions.MustNeverHappenException;
import com.syvatro.core.interfaces.ActivityLifecycleListenerImpl;
import com.syvatro.core.interfaces.Function;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_ApkMetadata;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V4_AndroidAppsManager extends BaseManager
{
    @Override
    protected void init()
    {
    }

    /**
     * Looks the package up and loads its application icon; returns null when the package is not
     * installed.
     */
    public Drawable getIcon(String appId)
    {

        try
        {
            return getPackageManager().getPackageInfo(appId, 0).applicationInfo.loadIcon(getPackageManager());

        } catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Calls uninstalledCompleted with null once the calling activity resumes after having paused,
     * meaning the user came back from the uninstall screen; it does not itself check whether the
     * package was removed, so callers can use isAppInstalled for that.
     */
    public void uninstallApp(final String appId, final Processor<Void> uninstalledCompleted)
    {

        final Uri packageURI = Uri.parse("package:" + appId);
        final Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        // Android applies FLAG_ACTIVITY_CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK, so
        // both are needed for the uninstall screen to start in a cleared task.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        miniCy.postActivityAction(new ActivityStackAction()
        {

            // Shared between this action and the listener below; it becomes true on the first
            // pause, which marks that the uninstall screen took over.
            boolean revokeStarted;

            @Override
            public void execute(final BaseActivity activity)
            {


                activity.startActivity(uninstallIntent);
                logDebug("Adding Static Lifecycle Listener for revoke Android app");
                // The listener is registered per activity class, not per instance, so pause and
                // resume events from any activity of that class reach it.
                BaseActivity.addStaticLifeCycleListener(activity.getClass(), new ActivityLifecycleListenerImpl()
                {
                    @Override
                    public void onPause()
                    {
                        logDebug("Static Lifecycle Listener: onPause");
                        revokeStarted = true;
                    }

                    @Override
                    public void onResume()
                    {
                        logDebug("Static Lifecycle Listener: onResume");
                        // If a resume arrives before any pause, the flag is still false, so the
                        // callback is skipped and the listener is still removed.
                        if (revokeStarted)
                            uninstalledCompleted.process(null);
                        logDebug("Removing Static Lifecycle Listener for revoke Android app");
                        // The listener removes itself on its first resume, so each uninstallApp
                        // call can report completion at most once.
                        BaseActivity.removeStaticLifeCycleListener(activity.getClass(), this);
                    }
                });

            }
        });

    }

    private ArrayList<JS_App> getAllAppsAsList()
    {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList so that
        // callers can add and remove entries.
        return new ArrayList<>(Arrays.asList((getManager(V4_PreferencesManager.class).installedAndroidPackages.get())));

    }

    private void setAppList(final ArrayList<JS_App> appList)
    {
        getManager(V4_PreferencesManager.class).installedAndroidPackages.set(Tools.toArray(appList, JS_App.class));
    }


    /**
     * Appends a fresh entry built from PackageManager without checking for an existing one, so
     * calling it twice adds the app twice; updateAppOnList removes first to avoid that. If the
     * package is not found, the list is written back unchanged.
     */
    public final synchronized void addAppToList(String appId)
    {
        final ArrayList<JS_App> appList = getAllAppsAsList();
        try
        {
            final JS_App appInfo = new JS_App(getPackageManager().getPackageInfo(appId, 0));
            appList.add(appInfo);
        } catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }

        setAppList(appList);


    }

    public final synchronized void removeAppFromList(String appId)
    {
        final ArrayList<JS_App> appList = getAllAppsAsList();

        // Walks backwards so that removing an entry does not shift the entries not yet visited.
        for (int i = appList.size() - 1; i >= 0; i--)
        {
            final JS_App app = appList.get(i);
            if (app.getAppId().equals(appId))
                appList.remove(app);
        }

        setAppList(appList);


    }

    /**
     * Remove then re-add; if the package no longer exists, the add step finds nothing and the app
     * simply ends up removed.
     */
    public final synchronized void updateAppOnList(String appId)
    {
        removeAppFromList(appId);
        addAppToList(appId);

    }
    /**
     * Rebuilds the cache from every package PackageManager reports, replacing whatever was stored
     * before.
     */
    public final synchronized void updateInstalledAppsLists()
    {
        final List<PackageInfo> allInstalledPackages = getPackageManager().getInstalledPackages(0);

        final ArrayList<JS_App> appList = new ArrayList<>();

        for (PackageInfo info : allInstalledPackages)
            appList.add(new JS_App(info));

        setAppList(appList);

    }


    public final synchronized JS_App[] getAllAppIdsNew(final boolean showSystemApps)
    {

        final JS_App[] installedPackages = getManager(V4_PreferencesManager.class).installedAndroidPackages.get();
        // An empty cache is treated as impossible, so this throws instead of returning an empty
        // array.
        if (installedPackages.length == 0)
            throw new MustNeverHappenException("SHIT it did happened - installedAndroidPackages.length == 0");

        return Tools.filter(JS_App.class, new Function<JS_App, Boolean>()
        {
            @Override
            public Boolean map(JS_App object)
            {
                // With showSystemApps true every entry is kept; otherwise only entries that are
                // not system apps are kept.
                return showSystemApps || !object.isSystemApp();
            }
        }, installedPackages);

    }

    public final boolean isAppInstalled(String packageName)
    {
        try
        {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Returns null either when the package is unknown or when anything fails while reading the
     * APK, reporting each case through sendException.
     */
    public JS_ApkMetadata getApkMetadata(String appId)
    {

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager pm = getPackageManager();

        PackageInfo info;

        try
        {
            info = pm.getPackageInfo(appId, 0);
        } catch (NameNotFoundException e)
        {
            sendException("package not found for appID:" + appId, e, false);
            return null;
        }

        final long lastUpdateTime = info.lastUpdateTime;

        try
        {
            final String installerPackage = pm.getInstallerPackageName(appId);
            final String versionName = info.versionName;

            // Hashes the whole APK file at publicSourceDir, so the time taken grows with the APK
            // size.
            final String checksum = calculateApkContentsChecksum(info.applicationInfo.publicSourceDir);

            // The size comes from a second package lookup in getPackageFileSize, which yields -1
            // if the package disappeared in between.
            return new JS_ApkMetadata(installerPackage, versionName, checksum, getPackageFileSize(appId), lastUpdateTime);


        } catch (Exception e)
        {
            e.printStackTrace();
            sendException("Checksum is null", e, false);
            return null;
        }

    }

    /**
     * Returns the Base64 text of the MD5 digest of the file at filename. The stream is closed
     * before returning.
     */
    private String calculateApkContentsChecksum(String filename) throws Exception
    {
        final FileInputStream inputStream = new FileInputStream(filename);
        try
        {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final DigestInputStream dis = new DigestInputStream(inputStream, md5);
            // The digest stream updates the MD5 state as the bytes pass through; the loop only
            // drains the file in 8192-byte chunks.
            final byte[] buf = new byte[8192];
            while (dis.read(buf) != -1); //read file, result is ignored
            // An MD5 digest is 16 bytes, which Base64 turns into a 24-character string ending in
            // "==".
            final byte[] md5Sum = dis.getMessageDigest().digest();
            return Base64.encodeToString(md5Sum, 2); // no wrap
        } finally
        {
            inputStream.close();
        }
    }
    /**
     * Returns -1 for an unknown package; File.length returns 0 if the APK path does not exist.
     */
    public long getPackageFileSize(String appId)
    {
        PackageInfo info;
        final PackageManager pm = getPackageManager();

        try
        {
            info = pm.getPackageInfo(appId, 0);
        } catch (NameNotFoundException e)
        {
            return -1;
        }

        return new File(info.applicationInfo.publicSourceDir).length();
    }

    /**
     * The caller owns the returned stream and must close it; null means the package or its APK
     * file was not found.
     */
    public InputStream getPackageFileStream(String appId)
    {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager pm = getPackageManager();

        PackageInfo info;

        try
        {
            info = pm.getPackageInfo(appId, 0);
        } catch (NameNotFoundException e)
        {
            return null;
        }

        try
        {
            return new BufferedInputStream(new FileInputStream(info.applicationInfo.publicSourceDir));
        } catch (FileNotFoundException e)
        {
            return null;
        }
    }

    public boolean doesAppExistsInSystem(final DB_App appToRecover)
    {
        final PackageManager pm = getPackageManager();

        // A null record counts as not installed.
        if (appToRecover == null)
            return false;

        try
        {
            pm.getPackageInfo(appToRecover.getAppId(), 0);
            return true;

        } catch (NameNotFoundException e)
        {
            return false;
        }
    }
}
