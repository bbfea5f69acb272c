/*
 * Runs the app's startup in a fixed order and then signals completion to other threads.
 * onCreateCalled creates MiniCy, configures GCM parsing, processes version upgrades, registers the
 * install referrer, and starts contemplation and data loading. Last, under this object's lock, it
 * sets created and wakes threads blocked in waitUntilCreated. Analytics and Gson access go through
 * managers and MiniCy, so they need createMiniCy to have run. Crash logging is added on top: a log
 * file writer, and five seconds after startup a wrapper around the default uncaught exception
 * handler.
 */
package com.syvatro.mypermissions.core;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.gson.Gson;
import com.syvatro.core.managers.InstallReferrerManager;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.LogFileWriter;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.contemplation.ContemplationManager;
import com.syvatro.mypermissions.managers.gcm.GCM_ContentType;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.notifications.GCM_NotificationHandler;
import com.syvatro.mypermissions.managers.gcm.notifications.NotificationData;
import com.syvatro.mypermissions.utils.Logger;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPermissionsApplicationHelper extends BaseApplicationHelper {


    /**
     * Installed version code and name, taken from PackageInfo in processUpgrade; they stay 0 and
     * null if the package lookup fails.
     */
    private int versionCode;
    private String versionName;
    // server path for automation framework- DO NOT CHANGE
    public static final String AutomationServerIP = "http://192.168.1.138/automationresults";

    /* Background scriptexecution constants */
    public final static String Thread_BackgroundThread = "Thread_BackgroundScriptExecution";
    public final static String Thread_GCM_Registration = "GCM_RegistrationThread";
    /**
     * Set in createMiniCy; stays null when the log file cannot be opened.
     */
    private LogFileWriter logWriter;

    /**
     * Guarded by this object's monitor; set once at the end of onCreateCalled and read by
     * waitUntilCreated.
     */
    private boolean created;


    @Override
    public void onCreateCalled(Application application) {
        super.onCreateCalled(application);

        TempLogger.l("\n\napp start\n\n");

        createMiniCy();

        printStartLog();

        // configures the managers. Must happen after miniCy creation
        buildManagers();

        processUpgrade();
        enableWebViewDebug();

        InstallReferrerManager installReferrerManager = getManager(InstallReferrerManager.class);
        installReferrerManager.registerInstallRefererrer(CampaignTrackingReceiver.class);

        getManager(ContemplationManager.class).onAppStarted();


        Log.d("scriptbug", "onCreateCalled");


        getManager(DataLoader.class).loadData();

        // Reached only after every step above returns. If any step throws, created stays false and
        // waiting threads are not woken.
        synchronized (this) {
            logWarning("APPLICATION CREATED");
            created = true;
            notifyAll();
        }


    }

    /**
     * Obtains MiniCy through BLManager, schedules the crash-logging wrapper, then routes the core
     * Log to a file writer in the cache directory's logs folder. If the log file cannot be opened,
     * that is only logged. Any other exception is printed, its cause's message (if there is one)
     * goes to the crash log, and it is rethrown inside a RuntimeException.
     */
    @Override
    public void createMiniCy() {
        try {
            miniCy = BLManager.getOrCreateInstance(applicationObject);
            initUncaughtExceptionHandler();
            try {
                // Files use the MP4-Log- prefix; the size argument is 15 * 1024 * 1024 =
                // 15,728,640, computed as a long.
                com.syvatro.core.utils.Log.setLoggerWriter(logWriter = new LogFileWriter(new File(applicationObject.getCacheDir(), "logs"), "MP4-Log-", 15L * 1024 * 1024, 10));
            } catch (IOException e) {
                logError("Failed To Set Log File: ", e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getCause() != null)
                sendCrashlyticsLog("exception:%s", e.getCause().getMessage());
            throw new RuntimeException(e);
        }
    }


    /**
     * Enables WebView contents debugging only on API 19 or higher and only in debug builds. The
     * static method is called by reflection with a null receiver, and any reflection failure is
     * only printed. The crash-log line at the end is sent on every version and build.
     */
    private void enableWebViewDebug() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (isDebug()) {
                try {
                    Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                    setWebContentsDebuggingEnabled.invoke(null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sendCrashlyticsLog("Application onCreate");
    }

    /**
     * Runs the upgrade manager only when the stored version code differs from the installed one.
     * If the package lookup fails, it returns before writing anything, so the package name,
     * first-install time and version fields are left as they were.
     */
    protected void processUpgrade() {
        PackageInfo pInfo;
        try {
            PackageManager packageManager = applicationObject.getPackageManager();
            pInfo = packageManager.getPackageInfo(applicationObject.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logError("MUST NEVER HAPPENED", e);
            return;
        }
        V4_PreferencesManager preferencesManager = getManager(V4_PreferencesManager.class);


        // always set this value to preferences
        preferencesManager.packageName.set(pInfo.packageName);

        // install time check
        V4_RuntimeManager runtimeManager = getManager(V4_RuntimeManager.class);
        runtimeManager.setFirstInstallationTimeIfNeeded();

        // This local shadows the field: it holds the previously stored code, while
        // this.versionCode will hold the installed one.
        int versionCode = preferencesManager.appVersion.get();

        // 0 means the current store has no version, so the legacy MP3 store's key is read instead.
        // For example, a stored 0 and a legacy 0 with an installed 40 lead to processUpgrade(0,
        // 40).
        if (versionCode == 0) {
            versionCode = preferencesManager.new IntegerPreference("APPLICATION_VERSION_CODE", 0, V4_PreferencesManager.PreferencesType.MP3).get();
        }

        versionName = pInfo.versionName;
        this.versionCode = pInfo.versionCode;

        UpgradeManager upgradeManager = getManager(UpgradeManager.class);
        // check and notify MP3 upgrade.
        if (upgradeManager.isUpgradeFromMp3()) {
            getManager(V4_NotificationManager.class).notifyUpgradeFromMp3();
        }

        try {
            // Only a changed version is processed: an unchanged one would clear, at every start,
            // what the last upgrade and the bridge set (the mandatory-upgrade flag, the GCM id).
            if (versionCode != this.versionCode)
                upgradeManager.processUpgrade(versionCode, this.versionCode);

        } catch (Throwable t) {
            // Any Throwable from the upgrade, errors included, is logged and reported as non-fatal
            // with its message in the path, and startup continues.
            com.syvatro.core.utils.Log.logNoticeableEvent(" EXCEPTION UPGRADE BUG FIX ");
            logError(t);
            sendException(String.format("/V4/UpgradeBugFixError/%s", t.getMessage()), t, false);
        }

    }

    /**
     * Blocks on this object's monitor until onCreateCalled sets created and calls notifyAll, and
     * returns at once if creation has already finished. If it is called on the thread running
     * onCreateCalled before creation ends, that thread would block.
     */
    public final synchronized void waitUntilCreated() {
        if (created) {
            return;
        }
        try {
            logWarning("WAITING FOR APPLICATION TO CREATE");
            wait();
            logWarning("ON APPLICATION CREATED");
        } catch (InterruptedException e) {
            logError(e);
        }

    }

    /**
     * Registers NotificationData payloads with GCM_NotificationHandler and installs a resolver for
     * incoming JSON. gcm_type is required, sub_type defaults to 0, and the pair selects the
     * content class, so {"gcm_type":2} resolves getType(2, 0). A missing gcm_type or content
     * throws JSONException.
     */
    @Override
    protected void buildManagers() {
        GCM_Manager gcmManager = getManager(GCM_Manager.class);

        gcmManager.addContentHandler(NotificationData.class, GCM_NotificationHandler.class);

        gcmManager.setContentResolver(new GCM_Manager.ContentTypeResolver() {

            @Override
            public Class<?> getContentType(JSONObject json) throws JSONException {
                int gcmType = json.getInt("gcm_type");
                int subtype = json.optInt("sub_type", 0);
                return GCM_ContentType.getType(gcmType, subtype);
            }


            @Override
            public String getContent(JSONObject json) throws JSONException {
                return json.getString("content");
            }
        });
    }


    public LogFileWriter getLogWriter() {
        return logWriter;
    }

    /**
     * Delegates to MiniCy, so it needs createMiniCy to have run.
     */
    @Override
    public Gson getGson() {
        return miniCy.getGson();
    }

    @Override
    public void sendEvent(String category, String action, String label, long value) {
        getManager(AnalyticsManager.class).sendEvent(category, action, label, value);
    }

    @Override
    public void sendException(String desc, Throwable t, boolean fatal) {
        getManager(AnalyticsManager.class).sendException(desc, t, fatal);
    }

    @Override
    public void sendView(String screenName) {
        getManager(AnalyticsManager.class).sendView(screenName);
    }

    @Override
    public void sendView(String format, Object... data) {
        getManager(AnalyticsManager.class).sendView(format, data);
    }

    @Override
    public void setupAppServiceIntent(Intent intent) {

    }

    /**
     * Five seconds from now, on a new single-thread scheduled pool, wraps the current default
     * uncaught exception handler. The wrapper logs the message and each stack frame under the
     * crash tag, then passes the crash to the captured handler. Because capture waits for the
     * delay, it wraps whatever handler is set by then, and crashes in the first five seconds skip
     * this logging.
     */
    private void initUncaughtExceptionHandler() {
        ScheduledThreadPoolExecutor testScriptThreadsPool = new ScheduledThreadPoolExecutor(1);
        testScriptThreadsPool.schedule(new Runnable() {
            @Override
            public void run() {
                final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        Logger.d("crash", "****************************");
                        Logger.d("crash", e.getMessage());
                        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                            Logger.d("crash", "\t" + stackTraceElement.toString());
                        }
                        Logger.d("crash", "****************************");
                        defaultHandler.uncaughtException(thread, e);
                    }
                });
            }
        }, 5, TimeUnit.SECONDS);
    }

    /**
     * createMiniCy has already set the file writer, so this banner also reaches the log file when
     * that file was opened; a failed version lookup just drops the version line.
     */
    private void printStartLog() {
        com.syvatro.core.utils.Log.d("", "");
        com.syvatro.core.utils.Log.d("", "********************************");
        com.syvatro.core.utils.Log.d("", "App started - " + new Date().toString());
        com.syvatro.core.utils.Log.d("", "BundleIdentifier:" + applicationObject.getPackageName());
        try {
            com.syvatro.core.utils.Log.d("", "Version:" + applicationObject.getPackageManager().getPackageInfo(applicationObject.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        com.syvatro.core.utils.Log.d("", "********************************");
        com.syvatro.core.utils.Log.d("", "");
        com.syvatro.core.utils.Log.d("", "");
    }

}
