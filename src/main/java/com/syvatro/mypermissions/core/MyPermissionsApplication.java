package com.syvatro.mypermissions.core;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.gson.Gson;
import com.syvatro.core.managers.InstallReferrerManager;
import com.syvatro.core.ui.BaseApplication;
import com.syvatro.core.utils.Log;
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

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPermissionsApplication extends BaseApplication {

    private LogFileWriter logWriter;

    /**
     * Thread names are kept as constants so other code refers to the same thread by an identical
     * string.
     */
    public static final String AutomationServerIP = "http://203.0.113.138/automationresults";

    public static final String Thread_BackgroundThread = "Thread_BackgroundScriptExecution";
    public static final String Thread_GCM_Registration = "GCM_RegistrationThread";

    private String versionName;
    private int versionCode;

    private boolean created;

    /**
     * Order matters here. Crash reporting and logging come up first, then managers are built, then
     * the upgrade runs, and only then are data loading and the created flag reached.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TempLogger.l("\n\napp start\n\n");
        createMiniCy();
        printStartLog();
        buildManagers();


        processUpgrade();
        enableWebViewDebug();


        getManager(InstallReferrerManager.class).registerInstallRefererrer(CampaignTrackingReceiver.class);

        getManager(ContemplationManager.class).onAppStarted();
        getManager(DataLoader.class).loadData();


        // This sets the flag and calls notify under the same monitor that waitUntilCreated waits
        // on. Any thread already blocked there is released once startup has finished.
        synchronized (this) {
            logWarning("APPLICATION CREATED");
            created = true;
            notify();
        }
    }

    /**
     * A failure here rethrows as RuntimeException, so the application process does not finish
     * starting.
     */
    @Override
    public void createMiniCy() {
        try {
            miniCy = BLManager.getOrCreateInstance(this);

            if (!isDebug()) {
                Fabric.with(this, new Crashlytics());
            }


            initUncaughtExceptionHandler();

            try {
                // Log files are rotated with a cap of 1024 * 1024 * 15 = 15,728,640 bytes per file
                // and 10 files in total.
                logWriter = new LogFileWriter(new File(getCacheDir(), "logs"), "MP4-Log-", 1024 * 1024 * 15, 10);
                Log.setLoggerWriter(logWriter);
            } catch (IOException e) {
                logError("Failed To Set Log File: ", e);
            }


        } catch (Exception e) {
            // Crashlytics is initialised here even in debug builds, so this failure is still
            // reported before the rethrow.
            e.printStackTrace();
            Fabric.with(this, new Crashlytics());
            if (null != e.getCause())
                sendCrashlyticsLog("exception:%s", e.getCause().getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setupAppServiceIntent(Intent intent) {
        getManager(V4_NotificationManager.class).notifyLiveProtectionEnabled();
    }

    /**
     * Reflection looks the method up by name at runtime instead of calling it directly. It is only
     * attempted on API 19 (KITKAT) and above, and only in debug builds.
     */
    private void enableWebViewDebug() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
     * Compares the previously stored version code with the installed one and hands both to
     * UpgradeManager.
     */
    protected void processUpgrade() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // On this failure the whole upgrade step is skipped, and versionName and versionCode
            // stay unset.
            logError("MUST NEVER HAPPENED", e);
            return;
        }

        V4_PreferencesManager prefManager = getManager(V4_PreferencesManager.class);

        prefManager.packageName.set(packageInfo.packageName);

        getManager(V4_RuntimeManager.class).setFirstInstallationTimeIfNeeded();

        // A value of 0 means this preference was never written.
        int oldVersion = prefManager.appVersion.get();
        if (0 == oldVersion)  // 0 never saved
        {
            // fall back to the version stored in the MP3 preferences
            oldVersion = prefManager.new IntegerPreference("APPLICATION_VERSION_CODE", 0, V4_PreferencesManager.PreferencesType.MP3).get();
        }

        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;


        if (getManager(UpgradeManager.class).isUpgradeFromMp3()) {
            getManager(V4_NotificationManager.class).notifyUpgradeFromMp3();
        }

        // Upgrade errors are caught and reported so that a broken migration does not stop the
        // application from starting.
        try {
            getManager(UpgradeManager.class).processUpgrade(oldVersion, versionCode);
        } catch (Throwable t) {
            Log.logNoticeableEvent(" EXCEPTION UPGRADE BUG FIX ");
            logError(t);
            sendException(String.format("/V4/UpgradeBugFixError/%s", t.getMessage()), t, false);
        }
    }

    /**
     * Blocks the caller until onCreate has finished. If the flag is already set it returns at
     * once. On interruption it logs and returns even though creation may not be complete.
     */
    public final synchronized void waitUntilCreated() {
        if (!created) {
            try {
                logWarning("WAITING FOR APPLICATION TO CREATE");
                // wait() releases this monitor, which lets onCreate enter its synchronized block
                // and call notify.
                wait();
                logWarning("ON APPLICATION CREATED");
            } catch (InterruptedException e) {
                logError(e);
            }
        }
    }

    @Override
    protected void buildManagers() {
        GCM_Manager gcmManager = getManager(GCM_Manager.class);
        gcmManager.addContentHandler(NotificationData.class, GCM_NotificationHandler.class);
        gcmManager.setContentResolver(new GCM_Manager.ContentTypeResolver() {
            @Override
            public Class<?> getContentType(JSONObject data) throws JSONException {
                // "gcm_type" is required and getInt throws JSONException when it is missing.
                // "sub_type" is optional and defaults to 0.
                return GCM_ContentType.getType(data.getInt("gcm_type"), data.optInt("sub_type", 0));
            }

            @Override
            public String getContent(JSONObject data) throws JSONException {
                return data.getString("content");
            }
        });

    }

    public LogFileWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public Gson getGson() {
        return miniCy.getGson();
    }

    /**
     * Track a custom event.
     *
     * @param category Category of the tracked event.
     * @param action   Describes the type of action.
     * @param label    Label for the tracked event.
     * @param value    Describes the value for the tracked event.
     */
    @Override
    public void sendEvent(String category, String action, String label, long value) {
        getManager(AnalyticsManager.class).sendEvent(category, action, label, value);
    }

    /**
     * Track a custom exception.
     *
     * @param exceptionDescription Description of the exception.
     * @param throwable            An exception to be tracked.
     * @param fatal                True indicates a fatal exception.
     */
    @Override
    public void sendException(String exceptionDescription, Throwable throwable, boolean fatal) {
        getManager(AnalyticsManager.class).sendException(exceptionDescription, throwable, fatal);
    }

    /**
     * Track a view.
     *
     * @param name Name of the screen.
     */
    @Override
    public void sendView(String name) {
        getManager(AnalyticsManager.class).sendView(name);
    }

    /**
     * Track view with custom parameters.
     *
     * @param name       Name of the screen.
     * @param parameters Tracker dimension params to be set before sending a hit (Optional, multiple).
     */
    @Override
    public void sendView(String name, Object... parameters) {
        getManager(AnalyticsManager.class).sendView(name, parameters);
    }

    /**
     * The handler is installed 5 seconds after startup. It captures whatever default handler
     * exists at that moment and chains to it, so crash libraries set up earlier still see the
     * crash.
     */
    private void initUncaughtExceptionHandler() {
        // installs the crash logging handler a few seconds after startup
        ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledExecutor.schedule(new Runnable() {
            public void run() {
                final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        // Crashes are only reported to Crashlytics in release builds; in debug
                        // builds they are only logged locally.
                        if (!isDebug()) {
                            Crashlytics.logException(paramThrowable);
                        }
                        Logger.d("crash", "****************************");
                        Logger.d("crash", paramThrowable.getMessage());

                        for (StackTraceElement e : paramThrowable.getStackTrace()) {
                            Logger.d("crash", "\t" + e.toString());
                        }

                        Logger.d("crash", "****************************");
                        // Passing the crash to the previous handler keeps the platform's normal
                        // crash behaviour.
                        defaultExceptionHandler.uncaughtException(paramThread, paramThrowable);
                    }
                });

            }
        }, 5L, TimeUnit.SECONDS);

    }

    private void printStartLog() {
        Log.d("", "");
        Log.d("", "********************************");
        Log.d("", "App started - " + new Date().toString());
        Log.d("", "BundleIdentifier:" + getPackageName());


        try {
            // A lookup failure only drops the version line from the log.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Log.d("", "Version:" + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        Log.d("", "********************************");
        Log.d("", "");
        Log.d("", "");
    }

}
