/*
 * Starts the app process and hosts the static navigation helpers. onCreate stores this instance in
 * the static field and then builds the core MiniCy object, crash reporting and file logging. It
 * then registers push-message content handling and runs version-upgrade processing. After that it
 * starts install-referrer tracking, contemplation and data loading, and finally marks itself
 * created under its own monitor so that threads blocked in waitUntilCreated resume. Every manager
 * lookup goes through miniCy, so createMiniCy has to run before the other startup steps. The
 * navigation helpers build intents with SmartActivity or ServiceBasedActivity and pass them to
 * navigateToScreen, which dereferences the static instance, so they only work once onCreate has
 * assigned it.
 */
package com.syvatro.mypermissions.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.gson.Gson;
import com.syvatro.core.BaseApplication;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.managers.InstallReferrerManager;
import com.syvatro.core.ui.MiniCy;
import com.syvatro.core.ui.SmartActivity;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.LogFileWriter;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.contemplation.ContemplationManager;
import com.syvatro.mypermissions.managers.gcm.GCM_ContentType;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.notifications.GCM_NotificationHandler;
import com.syvatro.mypermissions.managers.gcm.notifications.NotificationData;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JavaScriptExecuter;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.ui.activities.DashboardActivity;
import com.syvatro.mypermissions.ui.activities.DialogActivity;
import com.syvatro.mypermissions.ui.activities.NotTransparentActivity;
import com.syvatro.mypermissions.ui.activities.SplashScreenActivity;
import com.syvatro.mypermissions.ui.dialogs.AppRevokedFragment;
import com.syvatro.mypermissions.ui.dialogs.LogoutDialogFragment;
import com.syvatro.mypermissions.ui.dialogs.UnblockPartnersDialogFragment;
import com.syvatro.mypermissions.ui.fragments.AccountSelectionFragment;
import com.syvatro.mypermissions.ui.fragments.SocialAppReportFragment;
import com.syvatro.mypermissions.ui.fragments.titles.DashboardTitleBarFragment;
import com.syvatro.mypermissions.ui.fragments.titles.TitleBackFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourPasswordRecoveryFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourResetPasswordFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourSignInBaseFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourSignInFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourSignUpFragment;
import com.syvatro.mypermissions.ui.fragments.tour.TourThanksForAuthenticating;
import com.syvatro.mypermissions.ui.fragments.tour.TourThanksForSharing;
import com.syvatro.mypermissions.ui.fragments.webView.BaseWebFragment;
import com.syvatro.mypermissions.ui.fragments.webView.ServiceWebFragment;
import com.syvatro.mypermissions.utils.Logger;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_Monitization;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ServicePicker;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_Tour_OnlineServiceScanning;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_Tour_ScanNativeApps;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_WeeklyDigest;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppDetails;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsTabManager;
import com.syvatro.mypermissions.v3.ui.fragments.dashboard.FragmentV3_Banner;
import com.syvatro.mypermissions.v3.ui.fragments.dashboard.FragmentV3_Dashboard;
import com.syvatro.mypermissions.v3.ui.fragments.dashboard.FragmentV3_DashboardParent;
import com.syvatro.mypermissions.v3.ui.fragments.dashboard.FragmentV3_SettingsList;
import com.syvatro.mypermissions.v3.ui.fragments.protectionBars.FragmentV3_ProtectionBar3;
import com.syvatro.mypermissions.v3.ui.fragments.tour.FragmentV3_Tutorial;
import com.syvatro.mypermissions.v3.ui.fragments.tour.FragmentV3_TutorialCloseButton;
import com.syvatro.mypermissions.v3.ui.fragments.tour.FragmentV3_TutorialProgress;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.webView.WebPages;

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

    /**
     * Assigned early in onCreate and never cleared; it is null before then, so any static helper
     * called earlier throws a NullPointerException.
     */
    public static MyPermissionsApplication application;

    /**
     * Obtained from BLManager.getOrCreateInstance in createMiniCy; all other startup steps and the
     * analytics methods call through it.
     */
    private MiniCy miniCy;

    /**
     * Stays null when the log file writer could not be created, and getLogWriter then returns
     * null.
     */
    private LogFileWriter logWriter;

    public static final String AutomationServerIP = "http://203.0.113.138/automationresults";

    public static final String Thread_BackgroundThread = "Thread_BackgroundScriptExecution";
    public static final String Thread_GCM_Registration = "GCM_RegistrationThread";

    /**
     * versionName and versionCode are filled in by processUpgrade; they keep their defaults (null
     * and 0) if the own-package lookup fails.
     */
    private String versionName;
    private int versionCode;

    /**
     * Guarded by this object's monitor: it is written only inside the synchronized block of
     * onCreate and read only in the synchronized waitUntilCreated.
     */
    private boolean created;

    public MyPermissionsApplication() {
        // Hands the preferences manager class to the base application, which this class later
        // queries through getManager(MyPreferencesManager.class).
        super(MyPreferencesManager.class);
    }

    @Override
    public void onCreate() {
        // The base class has to finish its setup first; the static field is then assigned before
        // anything that may reach the static helpers.
        super.onCreate();
        application = this;
        TempLogger.l("\n\napp start\n\n");
        // Must come first because printStartLog writes through the log writer it installs, and the
        // later steps all call miniCy.
        createMiniCy();
        printStartLog();
        buildManagers();


        // Runs after buildManagers, so upgrade handling sees managers that are already configured.
        processUpgrade();
        enableWebViewDebug();


        miniCy.getManager(InstallReferrerManager.class).registerInstallRefererrer(CampaignTrackingReceiver.class);

        miniCy.getManager(ContemplationManager.class).onAppStarted();
        miniCy.getManager(DataLoader.class).loadData();


        // This sets the flag and calls notifyAll under the same monitor that waitUntilCreated waits
        // on. Any thread already blocked there is released once startup has finished.
        synchronized (this) {
            logWarning("APPLICATION CREATED");
            created = true;
            notifyAll();
        }
    }

    /**
     * Any exception escaping this method is rethrown as a RuntimeException, which aborts app
     * startup. Crashlytics is started in the catch block even on debug builds so that this startup
     * failure is still reported.
     */
    public void createMiniCy() {
        try {
            miniCy = BLManager.getOrCreateInstance(this);

            // Crash reporting is enabled only on non-debug builds during normal startup.
            if (!miniCy.isDebug()) {
                Fabric.with(this, new Crashlytics());
            }


            // This only schedules the handler installation; the handler itself is set five seconds
            // later on another thread.
            initUncaughtExceptionHandler();

            try {
                // Logs go to a "logs" folder under the cache directory with the file prefix
                // "MP4-Log-". 1024 * 1024 * 15 evaluates to 15,728,640, and 10 is passed as the
                // final argument.
                logWriter = new LogFileWriter(new File(getCacheDir(), "logs"), "MP4-Log-", 1024 * 1024 * 15, 10);
                Log.setLoggerWriter(logWriter);
            } catch (IOException e) {
                // A failed log file is not fatal: the error is logged, logWriter stays null and
                // startup continues.
                logError("Failed To Set Log File: ", e);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Fabric.with(this, new Crashlytics());
            if (null != e.getCause())
                miniCy.sendCrashlyticsLog("exception:%s", e.getCause().getMessage());
            throw new RuntimeException(e);
        }
    }

    public void setupAppServiceIntent(Intent intent) {
        miniCy.getManager(V4_NotificationManager.class).notifyLiveProtectionEnabled();
    }

    /**
     * Calls the static WebView.setWebContentsDebuggingEnabled(true) through reflection, which is
     * why invoke gets a null target. It does so only on KitKat or later and only on debug builds,
     * and any reflection failure is printed and ignored.
     */
    private void enableWebViewDebug() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (miniCy.isDebug()) {
                try {
                    Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                    setWebContentsDebuggingEnabled.invoke(null, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs on every build, whether or not debugging was enabled above.
        miniCy.sendCrashlyticsLog("Application onCreate");
    }

    /**
     * Compares the previously stored app version with the installed one and hands both to
     * UpgradeManager. For example, a fresh install with neither the V4 nor the MP3 preference
     * saved ends up calling processUpgrade(0, currentVersionCode).
     */
    protected void processUpgrade() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info nothing can be compared, so the method returns before any
            // upgrade step runs.
            logError("MUST NEVER HAPPENED", e);
            return;
        }

        V4_PreferencesManager prefManager = miniCy.getManager(V4_PreferencesManager.class);

        prefManager.packageName.set(packageInfo.packageName);

        // Records the first installation time before the upgrade logic runs.
        miniCy.getManager(V4_RuntimeManager.class).setFirstInstallationTimeIfNeeded();

        int oldVersion = prefManager.appVersion.get();
        if (0 == oldVersion)  // 0 never saved
        {
            // fall back to the version stored in the MP3 preferences
            oldVersion = prefManager.new IntegerPreference("APPLICATION_VERSION_CODE", 0, V4_PreferencesManager.PreferencesType.MP3).get();
        }

        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;


        // The MP3 upgrade notice is posted before the upgrade is processed.
        if (miniCy.getManager(UpgradeManager.class).isUpgradeFromMp3()) {
            miniCy.getManager(V4_NotificationManager.class).notifyUpgradeFromMp3();
        }

        // Any Throwable from the upgrade is caught here, logged and reported as a non-fatal
        // analytics exception whose description includes its message, so onCreate still continues.
        try {
            miniCy.getManager(UpgradeManager.class).processUpgrade(oldVersion, versionCode);
        } catch (Throwable t) {
            Log.logNoticeableEvent(" EXCEPTION UPGRADE BUG FIX ");
            logError(t);
            sendException(String.format("/V4/UpgradeBugFixError/%s", t.getMessage()), t, false);
        }
    }

    /**
     * Returns at once when startup has already finished; otherwise it blocks until onCreate calls
     * notifyAll. If the wait is interrupted, the error is logged and the method returns even
     * though created may still be false.
     */
    public final synchronized void waitUntilCreated() {
        if (!created) {
            try {
                logWarning("WAITING FOR APPLICATION TO CREATE");
                // wait() releases this monitor, which lets onCreate enter its synchronized block
                // and call notifyAll.
                wait();
                logWarning("ON APPLICATION CREATED");
            } catch (InterruptedException e) {
                logError(e);
            }
        }
    }

    @Override
    protected void buildManagers() {
        // Maps push payloads to content handlers: NotificationData payloads are handled by
        // GCM_NotificationHandler, and the resolver below tells GCM_Manager which type a payload
        // carries.
        GCM_Manager gcmManager = miniCy.getManager(GCM_Manager.class);
        gcmManager.addContentHandler(NotificationData.class, GCM_NotificationHandler.class);
        gcmManager.setContentResolver(new GCM_Manager.ContentTypeResolver() {
            @Override
            public Class<?> getContentType(JSONObject data) throws JSONException {
                // "gcm_type" is required (getInt throws JSONException when it is missing) and
                // "sub_type" defaults to 0. For example, {"gcm_type":3} resolves through
                // getType(3, 0).
                return GCM_ContentType.getType(data.getInt("gcm_type"), data.optInt("sub_type", 0));
            }

            @Override
            public String getContent(JSONObject data) throws JSONException {
                // The payload body is read from the required "content" string.
                return data.getString("content");
            }
        });

    }

    public ApplicationType getApplicationType() {
        // Converts the raw value kept in preferences back into an ApplicationType.
        return ApplicationType.getApplicationType(getManager(MyPreferencesManager.class).getApplicationType());
    }

    public void setApplicationType(ApplicationType applicationType) {
        getManager(MyPreferencesManager.class).setApplicationtType(applicationType);
    }

    /**
     * Stores the environment picked on a debug build and makes it the one requests go to.
     */
    public void setWorkingEnvironment(Environments environment) {
        // The choice is first persisted and then applied to the running blManager, in that order.
        getManager(MyPreferencesManager.class).storeEnvironment(environment.name());
        blManager.setDefaultEnvironment(environment.name());
    }

    public void loadData(SocialNetworksManager.SocialNetworkLoadingListener listener) {
        // Delegates to SocialNetworksManager, which reports its progress through the given
        // listener.
        getManager(SocialNetworksManager.class).chechForNewScripts(listener);
    }

    public LogFileWriter getLogWriter() {
        return logWriter;
    }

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
        // Like the other send methods, this only forwards to AnalyticsManager obtained from
        // miniCy.
        miniCy.getManager(AnalyticsManager.class).sendEvent(category, action, label, value);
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
        miniCy.getManager(AnalyticsManager.class).sendException(exceptionDescription, throwable, fatal);
    }

    /**
     * Track a view.
     *
     * @param name Name of the screen.
     */
    @Override
    public void sendView(String name) {
        miniCy.getManager(AnalyticsManager.class).sendView(name);
    }

    /**
     * Track view with custom parameters.
     *
     * @param name       Name of the screen.
     * @param parameters Tracker dimension params to be set before sending a hit (Optional, multiple).
     */
    public void sendView(String name, Object... parameters) {
        miniCy.getManager(AnalyticsManager.class).sendView(name, parameters);
    }

    private void initUncaughtExceptionHandler() {
        // installs the crash logging handler a few seconds after startup
        ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        scheduledExecutor.schedule(new Runnable() {
            public void run() {
                // The previous default handler is captured when the delayed task runs, so any
                // handler installed during the first five seconds gets chained.
                final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                        // Crashes are sent to Crashlytics only on non-debug builds, but they are
                        // written to the "crash" log on every build.
                        if (!miniCy.isDebug()) {
                            Crashlytics.logException(paramThrowable);
                        }
                        Logger.d("crash", "****************************");
                        Logger.d("crash", paramThrowable.getMessage());

                        for (StackTraceElement e : paramThrowable.getStackTrace()) {
                            Logger.d("crash", "\t" + e.toString());
                        }

                        Logger.d("crash", "****************************");
                        // Passing the crash on to the previous handler keeps its normal crash
                        // behaviour after the extra logging.
                        defaultExceptionHandler.uncaughtException(paramThread, paramThrowable);
                    }
                });

            }
        }, 5L, TimeUnit.SECONDS);

    }

    /**
     * Writes a start banner with the time, package name and version name to the log.
     */
    private void printStartLog() {
        Log.d("", "");
        Log.d("", "********************************");
        Log.d("", "App started - " + new Date().toString());
        Log.d("", "BundleIdentifier:" + getPackageName());


        try {
            // If the package lookup fails, the version line is simply left out of the banner.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Log.d("", "Version:" + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        Log.d("", "********************************");
        Log.d("", "");
        Log.d("", "");
    }

    ///////////////////////////////////////////////////////////
    /////////////////////////// Navigation ///////////////////////////
    //////////////////////////////////////////////////////////

    /**
     * Starts the intent from the activity on top of the activity stack.
     */
    public static void navigateToScreen(Intent intent) {
        // Uses the static instance, so this throws if called before onCreate has run.
        application.openActivityInStack(intent);
    }

    /**
     * The splash screen may be started from the application context (notifications), hence the
     * new task flag.
     */
    public static Intent composeSplashScreenIntent() {
        Intent intent = new Intent(application, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openSplashScreen() {
        navigateToScreen(composeSplashScreenIntent());
    }

    /**
     * The dashboard: the title bar, the protection bar and the drawer with the dashboard and the
     * settings list, added in the order they look each other up.
     */
    public static Intent composeNewDashboardScreen() {
        return SmartActivity.composeIntent(application, "DASHBOARD_SCREEN", -1, -1, DashboardActivity.class,
                DashboardTitleBarFragment.class, FragmentV3_ProtectionBar3.class, FragmentV3_Dashboard.class,
                FragmentV3_SettingsList.class, FragmentV3_DashboardParent.class);
    }

    public static void openV3_DashboardScreen() {
        // Opens the dashboard without clearing the activities above it.
        openV3_DashboardScreen(false);
    }

    /**
     * @param clearTop true to close the screens opened above an existing dashboard.
     */
    public static void openV3_DashboardScreen(boolean clearTop) {
        Intent intent = composeNewDashboardScreen();
        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigateToScreen(intent);
    }

    public static void openV3_TutorialScreen() {
        navigateToScreen(SmartActivity.composeIntent(application, "TUTORIAL_SCREEN", -1, -1, NotTransparentActivity.class,
                FragmentV3_Tutorial.class, FragmentV3_TutorialProgress.class, FragmentV3_TutorialCloseButton.class));
    }

    public static void openV3_Tour_AndroidApps_Scanning_Screen() {
        navigateToScreen(SmartActivity.composeIntent(application, "ANDROID_SCANNING_SCREEN", -1, -1, NotTransparentActivity.class,
                FragmentV3_Tour_ScanNativeApps.class));
    }

    public static void openV3_Tour_OnlineService_Scanning_Screen(String serviceKey) {
        // Wraps the single service key in an array because ServiceBasedActivity takes a list of
        // service keys.
        navigateToScreen(ServiceBasedActivity.composeIntent(application, "ONLINE_SCANNING_SCREEN", new String[]{serviceKey},
                FragmentV3_Tour_OnlineServiceScanning.class));
    }

    public static void openV3_ServicePickerScreen() {
        navigateToScreen(SmartActivity.composeIntent(application, "SERVICE_PICKER_SCREEN", -1, -1, DialogActivity.class,
                FragmentV3_ServicePicker.class));
    }

    /**
     * The apps manager: the title bar, the protection bar and the tabs.
     *
     * @param startPage the tab shown first.
     */
    public static Intent composeV3_AppsManagerScreenIntent(String screenName, int startPage) {
        Intent intent = SmartActivity.composeIntent(application, screenName, -1, -1, NotTransparentActivity.class,
                TitleBackFragment.class, FragmentV3_ProtectionBar3.class, FragmentV3_AppsTabManager.class);
        // FragmentV3_AppsTabManager reads this extra to choose its first tab.
        intent.putExtra(FragmentV3_AppsTabManager.ExtraKey_StartPage, startPage);
        return intent;
    }

    public static Intent composeV3_AppsManagerScreenIntent(String screenName) {
        // Starts on tab 0.
        return composeV3_AppsManagerScreenIntent(screenName, 0);
    }

    /**
     * The apps manager showing only the apps of one permissions group.
     */
    public static void openV3_AppsManagerTabsScreen(SocialAppsCache.PermissionsGroups group) {
        // The group name serves both as the screen name and as the filter extra, so each group
        // gets its own screen name.
        Intent intent = composeV3_AppsManagerScreenIntent(group.name());
        intent.putExtra(FragmentV3_AppsTabManager.ExtraKey_PermissionsGroup, group.name());
        navigateToScreen(intent);
    }

    public static void openV3_AppsManagerTabsScreen_Unfiltered(int startPage) {
        // Sends no group extra, so the tabs screen receives no permissions-group filter.
        navigateToScreen(composeV3_AppsManagerScreenIntent("AllGroups", startPage));
    }

    public static Intent composeV3_AppDetailsScreenIntent(SocialAppBean app) {
        Intent intent = SmartActivity.composeIntent(application, "APP_DETAILS_SCREEN", -1, -1, NotTransparentActivity.class,
                TitleBackFragment.class, FragmentV3_ProtectionBar3.class, FragmentV3_AppDetails.class);
        // Only the app id is passed; the details fragment receives the id, not the bean itself.
        intent.putExtra(ServiceBasedFragment.SOCIAL_APP_ID, app.getId());
        return intent;
    }

    public static void openV3_SocialAppDetailsScreen(SocialAppBean app) {
        navigateToScreen(composeV3_AppDetailsScreenIntent(app));
    }

    public static Intent composeWeeklyDigestScreen() {
        return SmartActivity.composeIntent(application, "WEEKLY_DIGEST_SCREEN", -1, -1, NotTransparentActivity.class,
                FragmentV3_WeeklyDigest.class);
    }

    /**
     * Unlike the other helpers, this starts from the caller's activity with
     * startActivityForResult, so the result is delivered to that activity.
     */
    public static void openV3_Banner(Activity activity, int requestCode, String fileName, String id) {
        Intent intent = SmartActivity.composeIntent(application, "BANNER_SCREEN", -1, -1, DialogActivity.class,
                FragmentV3_Banner.class);
        intent.putExtra(FragmentV3_Banner.IntentKey__BannerFileName, fileName);
        intent.putExtra(FragmentV3_Banner.IntentKey__BannerID, id);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The email may be null, as openTourSignInActivity and openTourSignUpActivity pass null.
     */
    private static Intent composeSignInIntent(String screenName, String email, Class<? extends TourSignInBaseFragment> fragmentType) {
        Intent intent = SmartActivity.composeIntent(application, screenName, -1, -1, NotTransparentActivity.class, fragmentType);
        intent.putExtra(TourSignInBaseFragment.SignInEmail, email);
        return intent;
    }

    public static void openV3_SignInScreen(String email) {
        navigateToScreen(composeSignInIntent("SIGN_IN_SCREEN", email, TourSignInFragment.class));
    }

    public static void openTourSignInActivity() {
        openV3_SignInScreen(null);
    }

    public static void openV3_SignUpScreen(String email) {
        navigateToScreen(composeSignInIntent("SIGN_UP_SCREEN", email, TourSignUpFragment.class));
    }

    public static void openTourSignUpActivity() {
        openV3_SignUpScreen(null);
    }

    public static void openV3_PasswordRecoveryScreen(String email) {
        navigateToScreen(composeSignInIntent("PASSWORD_RECOVERY_SCREEN", email, TourPasswordRecoveryFragment.class));
    }

    public static Intent composeV3_ResetPasswordScreen(String guid) {
        // The reset-password screen reuses the sign-in intent with a null email and adds the GUID
        // as a separate extra.
        Intent intent = composeSignInIntent("RESET_PASSWORD_SCREEN", null, TourResetPasswordFragment.class);
        intent.putExtra(TourResetPasswordFragment.GUID_KEY, guid);
        return intent;
    }

    public static void openV3_ResetPasswordScreen(String guid) {
        navigateToScreen(composeV3_ResetPasswordScreen(guid));
    }

    public static void openAccountSelectionForSignActivity() {
        navigateToScreen(SmartActivity.composeIntent(application, "ACCOUNT_SELECTION_SCREEN", -1, -1, NotTransparentActivity.class,
                AccountSelectionFragment.class));
    }

    public static void openTourThanksForAuthenticating() {
        navigateToScreen(SmartActivity.composeIntent(application, "THANKS_FOR_AUTHENTICATING_SCREEN", -1, -1, NotTransparentActivity.class,
                TourThanksForAuthenticating.class));
    }

    public static void openTourThanksForSharing(SocialService service) {
        navigateToScreen(ServiceBasedActivity.composeIntent(application, "THANKS_FOR_SHARING_SCREEN", new String[]{service.getKey()},
                TourThanksForSharing.class));
    }

    /**
     * A web page in the old web screen. The service key "ignore service" stands for a page of no
     * service.
     */
    private static Intent composeWebViewIntent(String screenName, String url, String serviceKey, boolean keepDefaultClient,
            Class<? extends ServiceWebFragment> fragmentType) {
        // The web parameters carry the URL and the LOAD_DEFAULT cache mode and travel as a JSON
        // string made with gson.
        JavaScriptExecuter.WebParams params = new JavaScriptExecuter.WebParams();
        params.url = url;
        params.cache = WebSettings.LOAD_DEFAULT;
        Intent intent = ServiceBasedActivity.composeIntent(application, screenName, new String[]{serviceKey}, fragmentType);
        intent.putExtra(BaseWebFragment.WebViewJSON_Params, gson.toJson(params));
        intent.putExtra(BaseWebFragment.KEEP_DEFAULT_CLIENT, keepDefaultClient);
        return intent;
    }

    /**
     * @param path a page of the backend, relative to the working environment.
     */
    public static void openWebViewByUrl(String screenName, String path, String serviceKey, boolean keepDefaultClient) {
        // The path is appended directly to the environment's base URL, so it has to start with a
        // slash, as in "/static/mobile/thanksforpurchasing.html".
        String url = application.getBL_Manager().getEnvironment().getBaseUrl() + path;
        navigateToScreen(composeWebViewIntent(screenName, url, serviceKey, keepDefaultClient, ServiceWebFragment.class));
    }

    public static void openTermsOfUsePage() {
        // The WebPages URL is used as it stands, without the environment base URL.
        navigateToScreen(composeWebViewIntent("TERMS_OF_USE_SCREEN", WebPages.TermsOfUse.url, "ignore service", false, ServiceWebFragment.class));
    }

    public static void openPrivacyPolicyPage() {
        navigateToScreen(composeWebViewIntent("PRIVACY_POLICY_SCREEN", WebPages.PrivacyPolicy.url, "ignore service", false, ServiceWebFragment.class));
    }

    /**
     * The upgrade page of the backend, for the given service or, with null, for none.
     */
    public static void openMonetizationActivity(SocialService service) {
        String url = application.getBL_Manager().getEnvironment().getBaseUrl() + "/static/mobile/monetization.html";
        // A null service maps to the "ignore service" key.
        navigateToScreen(composeWebViewIntent("MONETIZATION_SCREEN", url, service == null ? "ignore service" : service.getKey(), false,
                FragmentV3_Monitization.class));
    }

    public static void openThanksForPurchasingActivity() {
        openWebViewByUrl("THANKS_FOR_PURCHASING_SCREEN", "/static/mobile/thanksforpurchasing.html", "ignore service", false);
    }

    public static void openReportSocialAppScreen(SocialAppBean app, String origin) {
        // The report screen is keyed by the app's own service key and also carries the app id and
        // the origin action.
        Intent intent = ServiceBasedActivity.composeIntent(application, "REPORT_APP_SCREEN", new String[]{app.getServiceKey()},
                SocialAppReportFragment.class);
        intent.putExtra(ServiceBasedFragment.SOCIAL_APP_ID, app.getId());
        intent.putExtra(SocialAppReportFragment.OriginAction, origin);
        navigateToScreen(intent);
    }

    public static void openSocialAppRevokedDialog(SocialAppBean app) {
        Intent intent = SmartActivity.composeIntent(application, "APP_REVOKED_DIALOG", -1, -1, DialogActivity.class,
                AppRevokedFragment.class);
        intent.putExtra(ServiceBasedFragment.SOCIAL_APP_ID, app.getId());
        navigateToScreen(intent);
    }

    public static void openLogOutConfirmationDialog() {
        navigateToScreen(SmartActivity.composeIntent(application, "LOGOUT_DIALOG", -1, -1, DialogActivity.class,
                LogoutDialogFragment.class));
    }

    /**
     * The answer comes back to the top activity's onActivityResult with the given request code.
     */
    public static void openUnblockPartnersConfirmationDialog(int requestCode) {
        // Goes through openActivityInStackForResult rather than navigateToScreen so that the
        // request code travels with the start.
        application.openActivityInStackForResult(SmartActivity.composeIntent(application, "UNBLOCK_PARTNERS_DIALOG", -1, -1,
                DialogActivity.class, UnblockPartnersDialogFragment.class), requestCode);
    }

}
