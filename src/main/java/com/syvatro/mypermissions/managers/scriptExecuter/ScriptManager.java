/*
 * Runs JavaScript on a pool of worker threads. Each public action (report, scan, revoke, APK
 * offer) builds a one-line call, appends it to a bridge script and queues a runnable. That
 * runnable runs the combined text through a JavascriptExecuter whose JavascriptCallbackBridge
 * carries the caller's listener. The bridge script is cached in preferences and fetched over HTTP
 * when flagged stale, when it is missing, or in debug builds, with a remote update check at most
 * every five minutes. init must run first, since it sets the preferences field and starts the
 * worker threads. The class also stores device parameters as script preferences on the main thread
 * and schedules periodic scan tasks.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.syvatro.core.R;
import com.syvatro.core.exceptions.BadImplementationException;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Queue;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.AndroidBaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_ScriptRegexBug;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.io.IOException;
import java.util.Locale;

public final class ScriptManager extends BaseManager {

    /**
     * Five minutes in milliseconds, 5 * 60 * 1000 = 300000: the minimum gap between remote update
     * checks in resolveJavaScriptBridge.
     */
    private static final long SCRIPT_UPDATE_CHECK_INTERVAL = 5 * 60 * 1000L;
    private V4_PreferencesManager preferences;
    /**
     * Set in init, so the first remote update check happens no sooner than five minutes after
     * startup.
     */
    private long lastScriptUpdateCheckTimestamp;
    /**
     * Last resolved bridge text; read from preferences in init and replaced on every
     * resolveJavaScriptBridge call.
     */
    private String bridgeScript;
    /**
     * Work queue drained by the executor threads; each queued Runnable is simply run.
     * onExecutionError does nothing, so the runnables below catch IOException themselves and hand
     * it to their listener.
     */
    private Queue<Runnable> scriptRunners = new Queue<Runnable>() {
        @Override
        protected void executeAction(Runnable runable) throws Exception {
            runable.run();
        }

        @Override
        protected void onExecutionError(Runnable action, Exception e) {

        }
    };

    @Override
    protected void init() {
        preferences = getManager(V4_PreferencesManager.class);
        // Starts the threads that drain scriptRunners, with a count of five and 1024 * 1024 =
        // 1048576 as the last argument; scripts queued before this call have no thread to run
        // them.
        scriptRunners.createThreads("Script Executor", 5, 1024 * 1024L);
        bridgeScript = preferences.bridgeScript.get();
        // Safe to call from init on any thread, because updateScriptParams reposts itself to the
        // main thread.
        updateScriptParams();
        lastScriptUpdateCheckTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns true when a dialog was queued and false when this script URL was already reported.
     * The flag is a boolean preference keyed by the URL, created with 604800000 ms (seven days) as
     * its third argument.
     */
    public boolean onRegexBugFound(String scriptUrl, final String scriptName) {
        final PreferencesManager.BooleanPreference reportKey = preferences.new BooleanPreference(scriptUrl, false, 604800000L);
        if (reportKey.get()) {
            return false;
        }
        postActivityAction(new ActivityStackAction() {

            @Override
            public void execute(BaseActivity activity) {
                // The flag is set inside the action, when an activity runs it, not at the moment
                // the action is posted.
                reportKey.set(true);
                activity.getFragmentController().addFragment(DialogRendererV4_ScriptRegexBug.createDialog(scriptName), R.id.DialogFrame, true, null);
            }
        });
        return true;
    }

    public void onScriptExecutionErrorFound(final Throwable[] currentStackTrace) {

        postActivityAction(new ActivityStackAction() {

            @Override
            public void execute(BaseActivity activity) {
            }
        });
    }

    public void sendReportToServer(final BridgeListener listener, final ReportApp reportApp) {
        // Produces a line such as Reporter.report({...}); from the Gson JSON of reportApp; the
        // leading blank lines keep it apart from the bridge text it is appended to.
        String script = "\n\nReporter.report(" + getGson().toJson(reportApp) + ");";
        executeScript(script, listener);
    }

    /**
     * Turns each account into its user id and service key, then delegates to the id overload.
     */
    public final void scanServices(final BridgeListener listener, DB_Account... accounts) {
        DB_AccountUniqueId[] ids = new DB_AccountUniqueId[accounts.length];
        int i = 0;
        for (DB_Account account : accounts) {
            ids[i] = new DB_AccountUniqueId(account);
            i++;
        }
        scanServices(listener, ids);
    }

    public final void scanServices(final BridgeListener listener, DB_AccountUniqueId... ids) {
        // For two ids the line reads new Scanner([{...}, {...}]); with the array serialised by
        // Gson.
        String script = "\n\nnew Scanner(" + getGson().toJson(ids) + ");";
        executeScript(script, listener);
    }

    public final void revokeApp(final BridgeListener listener, DB_App... apps) {
        revokeApp(listener, true, apps);
    }

    public final void revokeApp(final BridgeListener listener, boolean async, final DB_App... apps) {
        DB_AppUniqueId[] ids = new DB_AppUniqueId[apps.length];
        for (int i = 0; i < apps.length; i++) {
            ids[i] = new DB_AppUniqueId(apps[i]);
        }
        // Each DB_AppUniqueId also carries the account's user id and service key, so every JSON
        // object holds four fields.
        String script = "\n\nnew Revoker(" + getGson().toJson(ids) + ");";
        executeScript(script, listener);
    }

    /**
     * Runs the given bridge with only Script.init() appended, on a bridge whose listener is an
     * empty BridgeListenerImpl.
     */
    private void checkScriptBridgeVersion(String currentBridgeScript) {
            String scriptToTest = currentBridgeScript + "\n\nScript.init();\n";
            JavascriptCallbackBridge bridge = createBridge(new BridgeListenerImpl() {});
            executeScriptImpl(scriptToTest, bridge);
    }

    /**
     * Returns at once. The bridge is resolved, possibly over HTTP, on an executor thread; an
     * IOException there goes to listener.onError and nothing is run.
     */
    public final void executeScript(final String executionLine, final BridgeListener listener) {
        TempLogger.l("start execute script:" + executionLine + " listener:" + listener);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // The full text is the bridge, then Script.init(), then the call line.
                    String script = getUltimateScript() + executionLine;
                    TempLogger.l(" script:" + script);
                    JavascriptCallbackBridge javascriptCallbackBridge = createBridge(listener);
                    executeScriptImpl(script, javascriptCallbackBridge);
                } catch (IOException e) {
                    listener.onError(e);
                    return;
                }
            }
        };
        scriptRunners.addItem(run);
    }

    private void executeScriptImpl(final String scriptToRun, JavascriptCallbackBridge bridge) {
        System.gc();
            JavascriptExecuter scriptExecuter = new JavascriptExecuter(scriptToRun);
            scriptExecuter.setBridge(bridge);
            scriptExecuter.runScript();
    }

    /**
     * Same path as executeScript, with ApkCrowdsourcing.offer() as the call line.
     */
    public final void offerApks(final BridgeListener listener) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String scriptToRun;
                try {
                    scriptToRun = getUltimateScript() + "\n\nApkCrowdsourcing.offer();";
                    JavascriptCallbackBridge bridge = createBridge(listener);
                    JavascriptExecuter scriptExecuter = new JavascriptExecuter(scriptToRun);
                    scriptExecuter.setBridge(bridge);
                    scriptExecuter.runScript();
                } catch (IOException e) {
                    listener.onError(e);
                }
            }
        };
        scriptRunners.addItem(run);
    }

    /**
     * Resolves the bridge and runs it once on its own via checkScriptBridgeVersion. It then
     * returns the bridge with Script.init() appended; an IOException is logged and rethrown.
     */
    public String getUltimateScript() throws IOException {
        try {
            String scriptBridge = resolveJavaScriptBridge();
            checkScriptBridgeVersion(scriptBridge);
            scriptBridge += "\nScript.init();\n";
            return scriptBridge;
        } catch (IOException e) {
            logError("Error resolving bridge script");
            throw e;
        }
    }

    /**
     * When in release mode the script will be fetched from the remote url only when required<br/>
     * Otherwise, it will be fetched at every script invocation
     */
    public final String resolveJavaScriptBridge() throws IOException {
        Log.d("scriptbug", "resolveJavaScriptBridge");
        long curTimestamp = System.currentTimeMillis();
        Log.d("scriptbug", "resolveJavaScriptBridge interval " + (curTimestamp - lastScriptUpdateCheckTimestamp));
        // Example: if the last check was at t, a call at t + 300000 or later makes DataLoader
        // check synchronously and moves the timestamp to now; any earlier call skips the check.
        if (curTimestamp - lastScriptUpdateCheckTimestamp >= SCRIPT_UPDATE_CHECK_INTERVAL) {
            getManager(DataLoader.class).checkForScriptUpdateSync();
            lastScriptUpdateCheckTimestamp = curTimestamp;
        }
        // Reread after the update check, so anything it stored is seen here.
        bridgeScript = preferences.bridgeScript.get();
        if (preferences.scriptNeedsUpdate.get() || bridgeScript == null || isDebug()) {
            logInfo((isDebug() ? "+- DEBUG -+" : "+---+") + " Fetching Bridge Script");
            try {
                Log.d("scriptbug", "resolveJavaScriptBridge fetching");
                bridgeScript = fetchScript(preferences.bridgeScriptUrl.get());
            } catch (IOException e) {
                // A failed fetch is swallowed only in debug builds that already hold a cached
                // script; the cached text is then stored again and returned.
                if (bridgeScript == null || !isDebug()) {
                    throw e;
                }
            }
            // Stores the result and clears the stale flag, so later release-mode calls reuse the
            // cached copy without fetching.
            preferences.bridgeScript.set(bridgeScript);
            preferences.scriptNeedsUpdate.set(false);
            Log.d("scriptbug", "resolveJavaScriptBridge fetching - updated");
        }
        return bridgeScript;
    }

    /**
     * Blocks until the GET finishes; any status other than 200 becomes an IOException naming the
     * code.
     */
    public final String fetchScript(String url) throws IOException {
        // The request below runs synchronously, so the main thread is rejected with
        // BadImplementationException.
        if (isMainThread()) {
            throw new BadImplementationException("Must not be called from UI Thread!!");
        }
        Log.d("scriptbug", "fetchScript " + url);

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");

        HttpManager httpManager = getManager(HttpManager.class);
        httpManager.executeRequestSync(request);

        if (request.getResponseCode() != 200) {
            throw new IOException("Bad Response code: " + request.getResponseCode());
        }
        return request.getResponseStreamAsString();
    }

    /**
     * Each run gets a fresh bridge with the shared miniCy delegator and the given listener; init
     * is called last, after both are set.
     */
    private JavascriptCallbackBridge createBridge(BridgeListener listener) {
        JavascriptCallbackBridge ret = new JavascriptCallbackBridge();
        ret.setBL_Delegator(miniCy);
        ret.setBridgeListener(listener);
        ret.init();
        return ret;
    }

    public JavascriptCallbackBridge getBridge() {
        return createBridge(null);
    }

    public void updateScriptParams() {
        // Reposts itself to the UI handler when called off the main thread, because a WebView is
        // created below.
        if (!isMainThread()) {
            getUI_Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateScriptParams();
                }
            });
            return;
        }

        PreferencesManager.StringPreference userAgentPref = preferences.new StringPreference("UserAgent", "", V4_PreferencesManager.PreferencesType.Scripts);
        // The user agent is read from a throwaway WebView only while the stored value is empty. On
        // any failure a crash log is sent and the value stays empty, so the next call tries again.
        if (TextUtils.isEmpty(userAgentPref.get())) {
            try {
                WebView client = new WebView(preferences.getApplication());
                String userAgent = client.getSettings().getUserAgentString();
                client.destroy();
                userAgentPref.set(userAgent);
            } catch (Exception e) {
                sendCrashlyticsLog("the webview would have crashed here");
            }
        }
        // For example, SDK level 30 is stored as the string "30".
        int sdkInt = Build.VERSION.SDK_INT;
        preferences.new StringPreference("OS_Version", "", V4_PreferencesManager.PreferencesType.Scripts).set("" + sdkInt);
        Locale locale = getResources().getConfiguration().locale;
        preferences.new StringPreference("IsoCode", "", V4_PreferencesManager.PreferencesType.Scripts).set(locale.getLanguage());
        preferences.new StringPreference("BundleId", "", V4_PreferencesManager.PreferencesType.Scripts).set(preferences.getApplication().getPackageName());
        preferences.new IntegerPreference("VersionCode", -1, V4_PreferencesManager.PreferencesType.Scripts).set(BaseApplicationHelper.getInstance().getVersionCode());

        // Uses the SIM country when the SIM is ready and falls back to the network country. When
        // neither is known, null is stored rather than an empty string.
        String countryCode = "";
        TelephonyManager mgr = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            if (mgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
                countryCode = mgr.getSimCountryIso();
            }
            if (countryCode.isEmpty()) {
                countryCode = mgr.getNetworkCountryIso();
            }
        }
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = null;
        }
        preferences.countryIsoCode.set(countryCode);
    }

    //------------------------------------------------------------------------------------------------------------------------ Common serverside scripts params

    public static class ReportApp {
        /**
         * Gson serialises these fields into the Reporter.report call.
         */
        private final String serviceKey;
        private final String appId;
        private final String version;
        private final String reportText;

        public ReportApp(DB_App app, String reportName) {
            this.serviceKey = app.getService().getKey();
            // Only Android apps carry a version; other services get null, which Gson leaves out by
            // default.
            if (app.getService() == ServiceType.Android) {
                this.version = app.getVersion() + "";
            } else {
                this.version = null;
            }
            this.appId = app.getAppId();
            this.reportText = reportName;
        }
    }

    /**
     * Adds the app id and its version, as a string, to the account's user id and service key.
     */
    public static final class DB_AppUniqueId extends DB_AccountUniqueId {
        public String appId;
        public String version;

        public DB_AppUniqueId(DB_App app) {
            super(app.getAccount());
            this.appId = app.getAppId();
            this.version = app.getVersion() + "";
        }
    }

    /**
     * JSON shape that names an account in scan calls: a user id plus a service key.
     */
    public static class DB_AccountUniqueId {
        public String userId;
        public String serviceKey;

        /**
         * Leaves both fields null; LoginParams gets this constructor implicitly.
         */
        public DB_AccountUniqueId() {
        }

        public DB_AccountUniqueId(ServiceType service, String userId) {
            this.userId = userId;
            this.serviceKey = service.getKey();
        }

        public DB_AccountUniqueId(DB_Account account) {
            this(account.getService(), account.getUserId());
        }

    }

    public static final class LoginParams extends DB_AccountUniqueId {

        /**
         * Defaults to -1 when no value is assigned.
         */
        public int cache = -1;
        public String js;
        public String showInfoDialog;
        public String url;
        public String userAgent;
        public String requestType;
    }

    /**
     * Callbacks for per-app revoke success or failure, plus overall completion.
     */
    public interface AppsRevokeListener {

        void onAppRevokeCompleted(DB_App app);

        void onAppRevokeFailed(DB_App app, String msg);

        void onRevokeCompleted();
    }

    /**
     * Adds an online scan task to the scheduler, using the interval from the stored notification
     * policy for the current debug flag.
     */
    public final void scheduleOnlineScan() {
        NotificationPolicy policy = preferences.notificationsPolicy.get();
        getManager(TaskSchedulerManager.class).addTask(new OnlineBaseScanTask(), policy.getScanInterval(isDebug()));
    }

    public final void scheduleAndroidScan() {
        NotificationPolicy policy = preferences.notificationsPolicy.get();
        // Same as scheduleOnlineScan, but schedules the Android scan task.
        getManager(TaskSchedulerManager.class).addTask(new AndroidBaseScanTask(), policy.getScanInterval(isDebug()));
    }
}
