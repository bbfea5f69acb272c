/*
 * Gives a JavaScript scanning script Android-side callbacks for device facts, script-scoped
 * key/value storage, HTTP requests, app uninstalls, account and app database updates, user
 * notifications and logging. Before the script calls in, setBL_Delegator and setBridgeListener
 * must be called, and then init(), which pulls the preferences, storage and notification managers
 * out of miniCy. Most callbacks take Object varargs whose first argument is JSON; they parse it
 * with miniCy's Gson, look up records through storageManager, save changes and forward the outcome
 * to bridgeListener. Guarded callbacks send failures to setError, which keeps only the first
 * exception for getException. send, parallelSendSync and revokeAndroidApp block the calling thread
 * until their work ends.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvatro.core.exceptions.MustNeverHappenException;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.ui.MiniCyImpl;
import com.syvatro.core.ui.MiniCy;
import com.syvatro.core.utils.AndroidLogger;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.LockCounter;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.EvaluatorException;

/**
 * Serves as the script listener too: getException, setError(Throwable) and onScriptExecutionEnded
 * come from JavascriptExecuter.ScriptListener, so the executor can read the first error recorded
 * by any callback here.
 */
public class JavascriptCallbackBridgeBase extends AndroidLogger implements JavascriptExecuter.ScriptListener {
    public void setExecuter(JavascriptExecuter _executer) {
        executer = _executer;
    }

    /**
     * Every JSON parse and serialization in this class goes through this one Gson instance owned
     * by miniCy, so any type adapters registered there also apply to script payloads.
     */
    public Gson getGson() {
        return miniCy.getGson();
    }

    /**
     * getScriptBridgeVersion returns this string unchanged, so the script sees exactly this value
     * as the bridge version.
     */
    public static final String BridgeVersion = "2017-01";
    private static final boolean chunkLog = false;
    /**
     * The source of managers, Gson, analytics views, the package manager and the debug flag. It is
     * set by setBL_Delegator and used without null checks, so it must be set before init() or any
     * callback.
     */
    protected MiniCy miniCy;
    protected JavascriptExecuter executer;
    /**
     * Receives the UI-facing events. Many callbacks call it without a null check, so
     * setBridgeListener must run before the script does.
     */
    protected BridgeListener bridgeListener;
    /**
     * These three managers are cached by init() and stay null until it runs. Several methods fetch
     * managers through getManager on each call instead.
     */
    protected V4_PreferencesManager preferences;
    protected V4_NotificationManager notificationManager;
    protected V4_StorageManager storageManager;

    final void setBridgeListener(BridgeListener _bl) {
        bridgeListener = _bl;
    }

    final void setBL_Delegator(MiniCy _miniCy) {
        miniCy = _miniCy;
    }

    /**
     * Delegates to miniCy, so the result depends on the managers registered there. The generic
     * bound lets callers get the concrete manager type without a cast.
     */
    private <Type extends BaseManager> Type getManager(Class<Type> type) {
        return miniCy.getManager(type);
    }

    protected void init() {
        // Reads through miniCy, so setBL_Delegator must already have been called, or this throws
        // NullPointerException.
        preferences = getManager(V4_PreferencesManager.class);
        storageManager = getManager(V4_StorageManager.class);
        notificationManager = getManager(V4_NotificationManager.class);
    }

    private DB_Account getDB_AccountByUniqueId(String accountUniqueIdString) {
        // The argument is the script's JSON form of an account unique id. It is parsed into
        // ScriptManager.DB_AccountUniqueId, and the stored account comes back from storageManager.
        ScriptManager.DB_AccountUniqueId accountUniqueId = getGson().fromJson(accountUniqueIdString, ScriptManager.DB_AccountUniqueId.class);
        return storageManager.getAccount(accountUniqueId);
    }

    // =================================================================================================================
    // Common
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")
    public final void sendView(String name) {
        // Also used internally to report diagnostic events, such as unknown network errors and
        // script evaluation errors, as analytics view names.
        miniCy.sendView(name);
    }

    @SuppressWarnings("UnusedDeclaration")
    public final void sendError(String str) {
        // Forwards the string as an exception report with no Throwable attached. It does not go
        // through setError, so it neither records injectedException nor notifies the listener.
        miniCy.sendException(str, null, false);
    }

    @Override
    public final Throwable getException() {
        // Null until setError records a failure. Nothing in this class clears it afterwards, so it
        // keeps returning the first error.
        return injectedException;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getDeviceUniqueId() {
        return preferences.installationUUID.get();
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getOSVersion() {
        // Concatenation with an empty string turns the integer API level into text. For example,
        // API level 26 becomes "26".
        return "" + Build.VERSION.SDK_INT;
    }

    @SuppressWarnings("UnusedDeclaration")
    public final String getApplicationVersionCode() {
        // Concatenating with "" gives the script a string whatever type the preference holds.
        return "" + preferences.appVersion.get();
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getScriptVersion() {
        return preferences.currentScriptVersion.get();
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getCountryIsoCode() {
        return preferences.countryIsoCode.get();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public boolean isDebug() {
        return miniCy.isDebug();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public void debug(Object... args) {
        // Each argument is converted with toString, so a null argument from the script throws
        // NullPointerException here.
        String[] funcParams = new String[args.length];
        int index=0;
        for(Object arg: args) {
            funcParams[index++] = arg.toString();
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public final String getServerRootURL() {
        // Fetches the preferences manager again instead of using the cached field, so this works
        // even before init() has run.
        V4_PreferencesManager preferenceManager = getManager(V4_PreferencesManager.class);

        MiniCyImpl.Environment environment = preferenceManager.currentEnvironment.get();
        if (environment == null) // none chosen: the signing certificate's own environment
            environment = MiniCyBuilder.getInstance().getCertificate().getEnvironment();
        // The base URL of the chosen environment is logged through TempLogger and returned
        // unchanged.
        String retval = environment.getBaseUrl();
        TempLogger.l("serverUrl:" + retval);
        return retval;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public final Object updateCookieOnPlatform(Object... args) {
        // Placeholder shown in the error message if reading args[0] fails, for example when the
        // script passes no arguments.
        String str = "No URL";
        try {
            str = args[0].toString();

            // A null second argument means nothing is set. The method still returns null normally.
            if (args[1] == null) {
                // no cookies to set
            } else {
                // The header is split on a semicolon plus at most one whitespace character. For
                // example, "a=1; b=2;c=3" gives "a=1", "b=2" and "c=3". Each piece is set for the
                // same URL.
                String[] cookies = args[1].toString().split(";\\s?");
                for (String cookie : cookies) {
                    CookieManager.getInstance().setCookie(str, cookie);
                }

            }
        } catch (final Throwable e) {
            // Any failure, including a missing argument (ArrayIndexOutOfBoundsException), is
            // recorded once through setError with the URL for context.
            setError("Error updateCookieOnPlatform " + str, e);
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public final Object setItem(Object... args) {
        String key = "No Key";
        try {
            key = args[0].toString();

            String value;
            // A JavaScript null is stored as a Java null. Any other value is stored in its
            // toString form.
            if (args[1] == null)
                value = null;
            else
                value = args[1].toString();

            // A StringPreference in the Scripts preferences type is created on each call with a
            // null default. Script keys are addressed only by the given name within that type.
            V4_PreferencesManager.StringPreference item = preferences.new StringPreference(key, null, V4_PreferencesManager.PreferencesType.Scripts);
            item.set(value);

            TempLogger.l("setItem: key:" + key + " value:" + value);

        } catch (final Throwable e) {
            setError("Error setItem " + key, e);
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public final String removeItem(Object... args) {
        String key = "No Key";
        try {
            key = args[0].toString();

            // Built the same way as in setItem, so the same key reaches the same stored entry. The
            // declared String return is always null.
            V4_PreferencesManager.StringPreference item = preferences.new StringPreference(key, null, V4_PreferencesManager.PreferencesType.Scripts);
            item.delete();
        } catch (final Throwable e) {
            setError("Error removeItem " + key, e);
        }
        return null;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public final String getItem(Object... args) {
        String key = "No Key";
        try {
            key = args[0].toString();
            // Returns the stored value, or the null default when the key was never set or was
            // removed.
            V4_PreferencesManager.StringPreference item = preferences.new StringPreference(key, null, V4_PreferencesManager.PreferencesType.Scripts);
            String retVal = item.get();
            TempLogger.l("getItem: key:" + key + " value:" + retVal);
            return retVal;

        } catch (final Throwable e) {
            // On failure the script also gets null, the same as for a missing key. The error is
            // recorded through setError.
            setError("Error getItem " + key, e);
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public final void logNoticeable(Object... args) {
        String string = "No Log";
        try {
            string = args[0].toString();
            // Only args[0] is read. Any further arguments are ignored.
            Log.logNoticeableEvent(string);
        } catch (final Throwable e) {
            setError("Error log " + string, e);
        }

    }

    // =================================================================================================================
    // Scanners
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    // sends all requests in parallel and blocks until every one of them has completed
    public final Object parallelSendSync(Object... args) {
        // args[0] is a JSON object that maps caller-chosen keys to requests. For example,
        // {"a":{...},"b":{...}} sends two requests, and the result is a JSON object with keys "a"
        // and "b" mapping to JS_Response objects.
        final String jsonRequest = args[0].toString();
        // The anonymous TypeToken subclass keeps the generic HashMap<String, HttpRequest> type so
        // Gson can build the map with typed values.
        java.lang.reflect.Type type = new TypeToken<HashMap<String, HttpRequest>>() {
        }.getType();

        HashMap<String, HttpRequest> requests = getGson().fromJson(jsonRequest, type);

        logInfo("Parallel xhr send: " + requests.size());

        // Coordinates this thread with the listener callbacks. It is counted up once per
        // dispatched request and counted down from onCompleted.
        final LockCounter lockCounter = new LockCounter(3);

        Set<String> requestKeys = requests.keySet();

        // Filled by the listener callbacks under each request's own key, and serialized once
        // block() returns.
        final HashMap<String, JS_Response> responses = new HashMap<>();

        for (final String key : requestKeys) {
            final HttpRequest request = requests.get(key);

            // One listener per request, capturing its key and request so each response lands under
            // the right map entry.
            HttpResponseListener<String> listener = new HttpResponseListener<String>(String.class) {
                @Override
                public void onRequestCompleted(String responseText) {
                    // Success carries the status code, the body text and the response headers read
                    // from the request object.
                    onCompleted(new JS_Response(request.getResponseCode(), responseText, request.getResponseHeaders()));
                }

                @Override
                public void onError(HttpRequest request) {
                    JS_Response jsResponse;
                    Throwable ex = request.getException();
                    if (ex != null) {
                        // Maps the exception to a NetworkError. Only unknown kinds are reported as
                        // a debug view, with the request name and exception class.
                        NetworkError error = NetworkError.getErrorFromException(ex);

                        if (error == NetworkError.Unknown) {
                            JavascriptCallbackBridgeBase.this.sendView(String.format("/v4/Debug/NetworkError/%s/%s", request.getName(), ex.getClass().getSimpleName()));
                        }

                        // Only the first error in the whole bridge is kept. The script still gets
                        // a response entry for each key.
                        JavascriptCallbackBridgeBase.this.setError("Error parallelSend", ex);

                        // The script gets the mapped error code, an empty body, whatever headers
                        // exist, and the exception's simple class name and message.
                        jsResponse = new JS_ErrorResponse(error.responseCode, "", request.getResponseHeaders(), request.getException().getClass().getSimpleName(), request.getException().getMessage());
                    } else {
                        // An error without an exception keeps the real response code and reports
                        // an empty body.
                        jsResponse = new JS_Response(request.getResponseCode(), "", request.getResponseHeaders());
                    }
                    onCompleted(jsResponse);
                }

                private void onCompleted(JS_Response jsResponse) {
                    // Each success and error path above ends here. The entry is stored before the
                    // count drops, so it is in place by the time the waiting thread can go on.
                    responses.put(key, jsResponse);
                    lockCounter.countDown();
                }
            };

            // Dispatched asynchronously, so all requests run at once instead of one after another.
            getManager(HttpManager.class).executeRequestAsync(request, listener);

            // Counted up after dispatch, once per key in the map.
            lockCounter.countUp();
        }

        // Waits on the counter before serializing, so the returned JSON holds what the listeners
        // recorded.
        lockCounter.block();

        System.gc();

        // The response map is returned as a JSON string, keyed the same way as the input.
        return getGson().toJson(responses);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final Object send(Object... args) {
        // Placeholder for error messages if args[0] cannot be read.
        String requestString = "no params";
        HttpRequest request = null;
        JS_Response jsResponse;
        try {
            requestString = args[0].toString();

            TempLogger.l("sending request:" + requestString);

            // The JSON is parsed straight into an HttpRequest. executeRequestSync blocks until the
            // request finishes, and results are then read from the same object.
            request = getGson().fromJson(requestString, HttpRequest.class);

            V4_PreferencesManager preferencesManager = getManager(V4_PreferencesManager.class);
            preferencesManager.getManager(HttpManager.class).executeRequestSync(request);
            // The body is read as a string only after the synchronous execution has returned.
            String responseString = request.getResponseStreamAsString();

            jsResponse = new JS_Response(request.getResponseCode(), responseString, request.getResponseHeaders());

        } catch (final Throwable e) {
            setError("Error send " + requestString, e);

            // Failures of parsing, execution or body reading all map to a NetworkError. A debug
            // view is sent only for unknown errors, and only when the request was parsed so that
            // its name exists.
            NetworkError error = NetworkError.getErrorFromException(e);

            if (error == NetworkError.Unknown && request != null) {
                sendView(String.format("/v4/Debug/NetworkError/%s/%s", request.getName(), e.getClass().getSimpleName()));
            }

            // On failure the exception message becomes the body and the headers are an empty map,
            // so the script always gets the same JSON shape.
            jsResponse = new JS_Response(error.responseCode, e.getMessage(), new HashMap<>());
        }

        // The script gets a JSON string on both success and failure, never an exception.
        String retVal = getGson().toJson(jsResponse);
        TempLogger.l("send response:" + retVal);

        return retVal;
    }

    // =================================================================================================================
    //  Android
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public boolean revokeAndroidApp(final String packageName) {
        // Uninstalls the package and blocks the calling thread until the manager's completion
        // callback notifies the local lock.
        logInfo("revokeAndroidApp: " + packageName);

        final Object lock = new Object();

        // The callback sleeps 1500 ms while holding the lock and only then notifies, so the
        // waiting caller resumes at least that long after completion.
        getManager(V4_AndroidAppsManager.class).uninstallApp(packageName, new Processor<Void>() {
            @Override
            public void process(Void value) {
                logInfo("revokeAndroidApp completed: " + packageName);
                synchronized (lock) {
                    // short delay before releasing the waiting caller
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lock.notify();
                }
            }
        });
        // The caller waits on the same lock object the callback notifies. An interrupt is printed,
        // and the method goes on to the installed check.
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The result is read from the current install state, not from the callback. true means the
        // package is no longer installed.
        return !getManager(V4_AndroidAppsManager.class).isAppInstalled(packageName);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onAppRevokeCompleted(Object... args) {
        // args[0] is an app unique id in JSON. Every step is written to the crash log through
        // storageManager so removals can be traced.
        logInfo("onAppRevokeCompleted: " + args[0].toString());
        storageManager.sendCrashlyticsLog("onAppRevokeCompleted: " + args[0].toString());
        // An unknown app ends the method after a crash-log entry. The listener is not notified in
        // that case.
        DB_App DBAppToRemove = getAppFromDB(args[0].toString());
        if (DBAppToRemove == null) {
            storageManager.sendCrashlyticsLog("onAppRevokeCompleted app is null");
            return;
        }

        storageManager.sendCrashlyticsLog("onAppRevokeCompleted appId:" + DBAppToRemove.getAppId());

        storageManager.removeApps(DBAppToRemove);

        // Reads the app back by its database id to confirm the removal. If it is still present,
        // the crash log records it, and only debug builds throw MustNeverHappenException.
        DB_App app = storageManager.getAppBy(new long[]{DBAppToRemove.getDbId()});
        if (app != null) {
            storageManager.sendCrashlyticsLog("onAppRevokeCompleted app not removed from the database:" + DBAppToRemove.getAppId());
            if(isDebug()) {
                throw new MustNeverHappenException("WHAT IS THIS SHIT????");
            }
        }

        // In release builds the listener is notified even when the removal check above found the
        // app still stored.
        bridgeListener.onAppRevokeCompleted(DBAppToRemove);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onAppRevokeFailed(String appUniqueId, String appName) {
        logInfo("onAppRevokeFailed: " + appUniqueId);
        // The app is passed to the listener as found, which is null when the id matches no stored
        // app.
        DB_App app = getAppFromDB(appUniqueId);
        bridgeListener.onAppRevokeFailed(app, appName);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onRevokingApp(String appId) {
        logInfo("onRevokingApp: " + appId);
        DB_App app = getAppFromDB(appId);
        bridgeListener.onRevokingApp(app);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void updateRevokeRemainingTime(int secondsLeft) {
        // Passed straight to the listener. The script supplies the countdown value.
        bridgeListener.updateRevokeRemainingTime(secondsLeft);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public boolean canRevokeNextApp() {
        // Lets the listener decide whether the script goes on to the next app, for example after
        // the user cancels.
        return bridgeListener.canRevokeNextApp();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onRevokeCancelled() {
        logInfo("On Revoke Cancelled");
        bridgeListener.onRevokeCancelled();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onRevokeCompleted() {
        logInfo("On Revoke Completed");
        bridgeListener.onRevokeCompleted();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from javascript
    public final String getAndroidAppsIdList(Object... args) {
        // Only the second argument is read. Boolean.valueOf gives true for "true" in any case and
        // false for any other text.
        Boolean onlyPlayStore = Boolean.valueOf(args[1].toString());
        V4_AndroidAppsManager manager = getManager(V4_AndroidAppsManager.class);
        // Serialized as JSON for the script. The same string is written to the debug log.
        String retVal = getGson().toJson(manager.getAllAppIdsNew(onlyPlayStore));
        logDebug("Found App Ids: " + retVal);
        return retVal;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from javascript
    public final String getAndroidAppObject(Object... args) throws PackageManager.NameNotFoundException {

        String appId = args[0].toString();
        // Built from the package manager. NameNotFoundException for an unknown package goes
        // straight to the script's caller without setError.
        JS_App result = new JS_App(miniCy.getPackageManager(), appId);
        return getGson().toJson(result);
    }

    // =================================================================================================================
    //  Scanner
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onAccountScanned(Object... args) {
        try {
            // Marks the account as scanned, saves it by id, then informs the listener. Any failure
            // is recorded through setError.
            String accountUniqueIdString = args[0].toString();
            DB_Account account = getDB_AccountByUniqueId(accountUniqueIdString);
            account.setHasScanned(true);

            storageManager.insertOrUpdateAccountById(account);

            logInfo("On account scan completed: " + account);
            bridgeListener.onAccountScanned(account);
        } catch (final Throwable e) {
            setError("Error onServiceScanned", e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onAccountScanFailed(Object... args) {
        // Not wrapped in try/catch, so a parse or lookup failure reaches the script's caller
        // instead of setError.
        String accountUniqueIdString = args[0].toString();
        DB_Account account = getDB_AccountByUniqueId(accountUniqueIdString);
        logInfo("On account scan failed: " + account);
        bridgeListener.onAccountScanFailed(account);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onAppsCanNowBeScanned(Object... args) {
        // Only logs. Going through logI also writes to TempLogger and the platform log.
        logI("onAppsCanNowBeScanned: ");
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onScanningErrors(Object... args) {
        // Only logs. The arguments are not read.
        logI("onScanningErrors: ");
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void notifyAppUpgradeIsMandatory(Object... args) {
        logInfo("Notify Upgrade is Mandatory");
        // The mandatory flag is set before the notification is posted, so the upgrade manager
        // already reports it when the user reacts.
        getManager(UpgradeManager.class).setUpgradeIsMandatory();
        notificationManager.notifyUpgradeMandatory();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public boolean isTimeToCheckDeltaPermissions(Object... args) {
        DB_Account dbAccount = getDB_AccountByUniqueId(args[0].toString());

        // args[1] must arrive as a Double, or the cast throws ClassCastException. intValue
        // truncates, so 5000.7 becomes 5000.
        Integer interval = ((Double) args[1]).intValue();
        // The elapsed time is in milliseconds, from the stored last-scan time to now.
        long timeSinceLastCheck = System.currentTimeMillis() - dbAccount.getLastPermissionsScanned();

        // A strict comparison. For example, a last scan 10000 ms ago against an interval of
        // 86400000 gives false.
        boolean mustCheck = timeSinceLastCheck > interval;
        return mustCheck;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onDeltaPermissionsScanned(Object... args) {
        DB_Account dbAccount = getDB_AccountByUniqueId(args[0].toString());
        // Records now as the last permission scan, which resets the elapsed time
        // isTimeToCheckDeltaPermissions measures.
        dbAccount.setLastPermissionsScanned(System.currentTimeMillis());

        storageManager.insertOrUpdateAccountById(dbAccount);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public boolean isAccountScanned(Object... args) {
        DB_Account dbAccount = getDB_AccountByUniqueId(args[0].toString());
        // Reads the flag that onAccountScanned sets.
        return dbAccount.hasScanned();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final String getAppPermissionsFromDB(Object... args) {
        try {
            DB_App app = getAppFromDB(args[0].toString());
            // Returns "{}" when the app is unknown or has no permissions. Any exception returns
            // null without calling setError.
            return app == null || app.getPermissions() == null ? "{}" : getGson().toJson(app.getPermissions());
        } catch (Throwable ex) {
            return null;
        }
    }

    // =================================================================================================================
    //  Accounts
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onAccountLoginCompleted(Object... args) {
        try {

            // The JS_Account is inserted or updated first, so the returned DB_Account has its
            // stored state, including hasScanned.
            String jsAccountString = args[0].toString();
            JS_Account jsAccount = getGson().fromJson(jsAccountString, JS_Account.class);
            DB_Account dbAccount = storageManager.insertOrUpdateAccount(jsAccount);
            // A first login of a non-Android account that has not been scanned starts the
            // delta-permission clock now. isTimeToCheckDeltaPermissions then counts from login.
            if (dbAccount.getService() != ServiceType.Android && !dbAccount.hasScanned()) {
                dbAccount.setLastPermissionsScanned(System.currentTimeMillis());
            }
            dbAccount.setIsLoggedIn(true);

            // Saved a second time by id so the timestamp and the logged-in flag set after the
            // first insert are stored.
            storageManager.insertOrUpdateAccountById(dbAccount);

            logInfo("On account login completed: " + dbAccount);
            bridgeListener.onAccountLoginCompleted(dbAccount);
        } catch (final Throwable e) {
            setError("Error getAccountUniqueId", e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onScanCompleted() {
        try {
            logInfo("On Scan Completed");
            // Exceptions from the listener itself are caught and recorded through setError.
            bridgeListener.onScanCompleted();
        } catch (Throwable e) {
            setError("Error onScanCompleted", e);
        }
    }

    /**
     * Holds the first failure recorded by setError, wrapped with the caller text. getException
     * exposes it.
     */
    protected ScriptExecutionException injectedException;

    @Override
    public void setError(Throwable th) {
        // Returns early when an error is already recorded. Otherwise it defers to the private
        // overload with an empty caller text.
        if (injectedException != null)
            return;

        setError("", th);
    }

    private void setError(String caller, Throwable e) {
        // The first error wins. Later failures are dropped without a view or a listener call.
        if (injectedException != null) {
            return;
        }

        injectedException = new ScriptExecutionException(caller, e);
        // Evaluation errors send an analytics view with the current script version appended, so
        // errors can be grouped by script release.
        if (e instanceof EvaluatorException) {
            String eventName = "/V4/ScriptError/Evaluation";
            eventName += "/ScriptVersion/" + preferences.currentScriptVersion.get();

            sendView(eventName);
        }

        // Called only for the first error, because later calls return above.
        bridgeListener.onError(e);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void openLoginScreen(Object... args) {
        String loginRequest = "No Details received";
        try {
            // args[0] is the JSON form of ScriptManager.LoginParams. It is echoed in the error
            // message if parsing fails.
            loginRequest = args[0].toString();
            ScriptManager.LoginParams params = getGson().fromJson(loginRequest, ScriptManager.LoginParams.class);
            V4_StorageManager storageManager = getManager(V4_StorageManager.class);
            DB_Account account = storageManager.getAccount(params);
            // A stored account is marked logged out and saved before the login screen opens. The
            // listener gets the params even when no account matches.
            if (account != null) {
                account.setIsLoggedIn(false);
                storageManager.insertOrUpdateAccountById(account);
            }
            logInfo("Open login screen: " + account);
            bridgeListener.onLoginRequested(params);
        } catch (final Throwable e) {
            setError("Error showLogin " + loginRequest, e);
        }
    }


    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onLoginFailed(Object... args) {
        logInfo("On login failed: " + args[0].toString());

        // Parsed without a try block, so bad JSON or a missing response object reaches the
        // script's caller. The status code alone picks the NetworkError.
        JS_LoginFailure jsFailure = getGson().fromJson(args[0].toString(), JS_LoginFailure.class);
        NetworkError error = NetworkError.getErrorFromCode(jsFailure.response.status);

        bridgeListener.onLoginFailed(error);
    }

    // =================================================================================================================
    //  Apps
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onUpdateApps(Object... args) {
        try {
            // args[0] is a JSON array of apps. Each one gets fixIconUrlBug applied, and its id is
            // collected only for the log line.
            String jsonStrAppsArray = args[0].toString();
            JS_App[] jsonApps = getGson().fromJson(jsonStrAppsArray, JS_App[].class);
            ArrayList<String> appIds = new ArrayList<>();
            for (JS_App app : jsonApps) {
                app.fixIconUrlBug();
                appIds.add(app.getAppId());
            }
            logInfo("On update apps: " + getGson().toJson(appIds));
            // The returned DB_App array, not the parsed JS_App objects, drives the trigger
            // clean-up below.
            DB_App[] updateApps = storageManager.insertOrUpdateApps(jsonApps);
            // Failures in the trigger clean-up are only printed. The app update above is kept and
            // setError is not called.
            try {
                ArrayList<DB_App> updatedApps = new ArrayList<>();
                for (DB_App updateApp : updateApps) {
                    // For each updated app, every similar stored app with alternative triggers has
                    // the first alternative entry with that app id removed.
                    for (DB_App app : storageManager.getSimilarAppTriggers(updateApp)) {
                        if (app.getAlternativeTriggers() != null) {
                            DB_App.AlternativeApp[] alternatives = app.getAlternativeApps();
                            // A null alternatives array is treated as empty, so the app is still
                            // added to updatedApps with nothing removed.
                            for (DB_App.AlternativeApp alternative : alternatives != null ? alternatives : new DB_App.AlternativeApp[0]) {
                                if (alternative.getAppId().equals(updateApp.getAppId())) {
                                    // The array is replaced with Tools.removeElement's result. The
                                    // break stops after the first match, so only one entry per
                                    // updated app is removed.
                                    app.setAlternativeApps(Tools.removeElement(alternatives, alternative));
                                    break;
                                }
                            }
                            updatedApps.add(app);
                        }
                    }
                }
                // The changed apps are saved in one batch after all updated apps have been
                // processed.
                storageManager.insertOrUpdateApps(Tools.toArray(updatedApps, DB_App.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (final Throwable e) {
            setError("Error onUpdateApps", e);
        }

    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final DB_App onAppsUninstalled(Object... args) {
        try {
            logInfo("On apps uninstalled: " + args[0].toString());

            // Ids with no stored app are dropped by getDBApps, so only known apps are removed.
            DB_App[] apps = getDBApps(args[0].toString());
            for (DB_App app : apps) {

                storageManager.removeApps(app);
            }

            // Notifications are re-posted after the removals so they reflect the remaining apps.
            // The method always returns null.
            notificationManager.postNotificationsIfNeeded();
        } catch (final Throwable e) {
            setError("Error onAppsUninstalled", e);
        }

        return null;
    }

    private DB_App[] getDBApps(String str) {
        // The JSON is an array of app unique ids. Unknown ids are skipped, so the result can be
        // shorter than the input: three ids with one unknown give two apps.
        ScriptManager.DB_AppUniqueId[] appsUniqueIds = getGson().fromJson(str, ScriptManager.DB_AppUniqueId[].class);
        ArrayList<DB_App> apps = new ArrayList<>();
        for (ScriptManager.DB_AppUniqueId id : appsUniqueIds) {
            DB_App app = storageManager.getAppBy(id);
            if (app != null) {

                apps.add(app);
            }
        }
        return Tools.toArray(apps, DB_App.class);
    }

    private DB_App getAppFromDB(String str) {
        // Single-id form of getDBApps. It returns what storageManager gives for the id, which
        // callers treat as null when not found.
        ScriptManager.DB_AppUniqueId id = getGson().fromJson(str, ScriptManager.DB_AppUniqueId.class);
        return storageManager.getAppBy(id);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onNewAppsDetected(Object... args) {
        try {
            logInfo("Detected new apps: " + args[0].toString());

            // Despite its name, this holds stored DB_App objects; ids with no stored app are
            // already dropped.
            DB_App[] appsUniqueIds = getDBApps(args[0].toString());

            ArrayList<V4_NotificationManager.UninstallUnsafeAppModel> uninstallUnsafeApps = new ArrayList<>();
            ArrayList<DB_App> appsWithAlternatives = new ArrayList<>();
            ArrayList<DB_App> appsWithoutAlternatives = new ArrayList<>();
            // A set, so a trigger shared by several new apps is saved once when DB_App's equals
            // treats the copies as equal.
            Set<DB_App> updateApps = new HashSet<>();

            // Each app gets its install timestamp and has alternative apps cleared for its id. It
            // is then put into at most one category: unsafe, with alternatives, or new with
            // permissions.
            for (DB_App app : appsUniqueIds) {
                updateApps.add(app);
                storageManager.setAppInstallTimeStamp(app);
                storageManager.removeAlternativeAppsFor(app.getAppId());
                DB_App[] potentialTriggers = storageManager.getSimilarAppTriggers(app);

                // Similar stored trigger apps make the new app unsafe. It is queued for an
                // uninstall notice together with the triggers found.
                if (potentialTriggers != null && potentialTriggers.length > 0) {

                    // we found some triggers and should inform the user that this particular app should never be allowed
                    uninstallUnsafeApps.add(new V4_NotificationManager.UninstallUnsafeAppModel(app, potentialTriggers));
                    // Taken out of the other lists in case the same app occurs earlier in the
                    // input, so it gets only the unsafe notice.
                    appsWithAlternatives.remove(app);
                    appsWithoutAlternatives.remove(app);

                    for (DB_App potentialTrigger : potentialTriggers) {
                        // Each trigger drops this app from its alternative triggers and is queued
                        // for saving.
                        potentialTrigger.removeAlternativeTrigger(app.getAppId());
                        updateApps.add(potentialTrigger);
                    }
                } else if (app.getAlternativeApps() != null && app.getAlternativeApps().length > 0) {
                    appsWithAlternatives.add(app);
                    appsWithoutAlternatives.remove(app);
                } else if (app.getPermissions() != null && !app.getPermissions().isEmpty()) {
                    appsWithoutAlternatives.add(app);
                }
            }


            // Each category is notified only when non-empty, in this order: plain new apps, apps
            // with alternatives, then unsafe apps.
            if (!appsWithoutAlternatives.isEmpty()) {
                notificationManager.notifyNewApps(Tools.toArray(appsWithoutAlternatives, DB_App.class));
            }

            if (!appsWithAlternatives.isEmpty()) {
                notificationManager.notifyAppsWithAlternatives(Tools.toArray(appsWithAlternatives, DB_App.class));
            }

            if (!uninstallUnsafeApps.isEmpty()) {

                // here we should notify the user that some apps are dangerous and should be uninstalled
                notificationManager.notifyUninstallUnsafeApp(Tools.toArray(uninstallUnsafeApps, V4_NotificationManager.UninstallUnsafeAppModel.class));
            }

            // Saved after the notifications, including the triggers changed in the loop.
            storageManager.insertOrUpdateApps(Tools.toArray(updateApps, DB_App.class));
        } catch (final Throwable e) {
            setError("Error onNewAppsDetected", e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onAppsAccessNewPermissions(Object... args) {
        try {
            logInfo("Detected apps uses new permissions: " + args[0].toString());


            DB_App[] appsUniqueIds = getDBApps(args[0].toString());

            // The first app without new permissions sends a diagnostic view and stops the loop.
            // Apps after it get no new-permissions timestamp, though all are distrusted and
            // notified below.
            for (DB_App app : appsUniqueIds) {
                if (app.getNewPermissions() == null || app.getNewPermissions().length == 0) {
                    sendView("v4/MNH/NoNewPermissions");
                    break;
                }
                app.setNewPermissionsTimestamp(System.currentTimeMillis());
            }

            // This local shadows the cached field with a freshly fetched manager.
            V4_StorageManager storageManager = getManager(V4_StorageManager.class);
            // Every stored app in the list is distrusted and announced, whether or not its
            // timestamp was set above.
            storageManager.distrustApps(appsUniqueIds);
            notificationManager.notifyNewPermissionRequest(appsUniqueIds);
        } catch (final Throwable e) {
            setError("Error onAppsAccessNewPermissions", e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final String getExistingAppIdsFor(Object... args) {
        //returns a list of currently stored app ids for a specific account
        try {
            // args[0] is a user id and args[1] a service key. Together they identify the account.
            String userId = args[0].toString();
            String serviceKey = args[1].toString();

            DB_Account account = storageManager.getAccount(userId, serviceKey);
            ArrayList<String> appIds = new ArrayList<>();
            if (account == null) {
                //there are no existing apps which belong to the requested account
                logInfo("No existing apps found for userId: " + userId + " serviceKey: " + serviceKey);
                // An unknown account gives the JSON "[]" instead of null, so the script can
                // iterate either way.
                return getGson().toJson(appIds);
            }

            DB_App[] apps = storageManager.getAllAppBy(account);

            for (DB_App app : apps) {
                appIds.add(app.getAppId());
            }
            String result = getGson().toJson(appIds);
            logInfo("Found existing apps for userId: " + userId + " serviceKey: " + serviceKey + " appsList: " + result);
            return result;
        } catch (Throwable ex) {
            // Any failure is recorded and the script gets null.
            setError("Error getExistingAppIdsFor", ex);
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final boolean doesAppNeedCrawling(Object... args) {
        int cacheTimeInSeconds;
        // A stored app is compared with the script's id; a missing stored app always needs
        // crawling.
        ScriptManager.DB_AppUniqueId id = getGson().fromJson(args[0].toString(), ScriptManager.DB_AppUniqueId.class);
        DB_App app = storageManager.getAppBy(id);

        if (app == null) {
            return true; //this is a new app and it needs crawling!
        }

        // The cache period comes from args[2] for apps of Unknown risk and from args[1] otherwise.
        // Each must arrive as a Double.
        cacheTimeInSeconds = ((Double) (app.getRiskLevel() == RiskLevel.Unknown ? args[2] : args[1])).intValue();

        // && binds tighter than ||. The app is current when both versions are absent (stored -1,
        // id null) or their texts match. Stored 42 with "42" is current, and with "43" it is not.
        boolean upToDate = app.getVersion() == -1 && id.version == null || String.valueOf(app.getVersion()).equals(id.version);

        if (!upToDate) {
            return true;// app version has been updated
        }
        long updatedEntryAt = app.getUpdatedEntryAt();

        // The milliseconds since the entry was last updated are compared with the chosen value.
        // The app needs crawling only when strictly more has passed.
        return System.currentTimeMillis() - updatedEntryAt > cacheTimeInSeconds;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final boolean isAppDataValid(Object... args) {
        int cacheTimeInSeconds;
        // args[0] to args[2] are package name, version and icon URL. They must all match a stored
        // app.
        String pkgName = args[0].toString();
        String version = args[1].toString();
        String iconUrl = args[2].toString();

        // args[3] must be a Double; intValue truncates it.
        cacheTimeInSeconds = ((Double) args[3]).intValue();

        DB_App app = storageManager.getAppBy(pkgName, version, iconUrl);

        if (app == null) {
            return false;
        }

        long updatedEntryAt = app.getUpdatedEntryAt();

        // Valid only while strictly less time in milliseconds has passed since the update than the
        // given value. Equality counts as invalid.
        return System.currentTimeMillis() - updatedEntryAt < cacheTimeInSeconds;
    }

    // =================================================================================================================
    //  Android data
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final String getAndroidApkData(Object... args) {
        String packageName = args[0].toString();

        V4_AndroidAppsManager manager = getManager(V4_AndroidAppsManager.class);

        // The manager returns null for packages it has no metadata for, and the script then gets
        // null instead of JSON.
        JS_ApkMetadata metadata = manager.getApkMetadata(packageName);
        if (metadata != null) {
            return getGson().toJson(metadata);
        }

        return null;
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void noApkOffersAccepted() {
        logInfo("Apk crowd sourcing: No offer");
        // Only logs and forwards to the listener.
        bridgeListener.noApkOffersAccepted();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void apkCrowdsourcingOfferCompleted() {
        logInfo("Apk crowd sourcing: Completed");
        // Only logs and forwards to the listener.
        bridgeListener.apkCrowdsourcingOfferCompleted();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void sendApkRequest(Object... args) {
        // The same JSON is parsed twice, as an HttpRequest and as a JS_AppId, so one payload
        // carries the request fields and the appId field.
        HttpRequest request = getGson().fromJson(args[0].toString(), HttpRequest.class);
        JS_AppId appId = getGson().fromJson(args[0].toString(), JS_AppId.class);
        logInfo("Apk crowd sourcing: Sending request for appId: " + appId.appId);
        bridgeListener.sendApkRequest(appId.appId, request);
    }

    // =================================================================================================================
    // Offers
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onNewScriptsAvailable() {
        logInfo("On new scripts available");
        // Loading runs through DataLoader; whether it completes before this returns depends on
        // that manager.
        DataLoader dataLoader = getManager(DataLoader.class);
        dataLoader.loadData();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onCountryReceived(Object... args) {
        // The id arrives as a number's text, such as "7.0", and is parsed through double, giving
        // 7. It is parsed outside the try, so a bad id reaches the script's caller.
        Integer id = (int) Double.parseDouble(args[0].toString());
        Country country;
        try {
            country = getGson().fromJson(args[1].toString(), Country.class);

            bridgeListener.onCountryReceived(id, country);
        } catch (Exception ex) {
            // Any failure parsing or delivering the country still reports the id, with a null
            // country.
            bridgeListener.onCountryReceived(id, null);
        }
    }

    // =================================================================================================================
    // Namespace
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public String getNamespace() {
        // The namespace is the stored package name preference.
        return getManager(V4_PreferencesManager.class).packageName.get();
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void onRegexBug(Object... args) {
        // Missing first or second arguments throw here, before the fixed view name is sent.
        final String appName = args[0].toString();
        final String regex = args[1].toString();

        sendView("/v4/PM/ScriptRegexBug");
    }

    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public void onReportCompleted(Object... args) {
        String appId = null;
        // Exactly one argument marks a failed report for that app id. No arguments, or more than
        // one, counts as completed, and the listener gets null.
        if (args != null && args.length == 1) {
            appId = args[0].toString();
        }

        if (appId != null) {
            logInfo("On report failed: " + appId);
        } else {
            logInfo("On report completed");
        }
        bridgeListener.onReportCompleted(appId);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from javascript
    public final void onRecordPurchaseCompleted(Object... args) {
        // Stays -1 if the id cannot be parsed. The listener is called in every case with whatever
        // was parsed.
        Integer id = -1;
        JS_PurchaseComplete purchaseResponse = null;
        try {
            id = (int) Double.parseDouble(args[0].toString());
            // The second argument is optional. Null or the text "undefined" leaves the response
            // null.
            if (args.length > 1 && args[1] != null && !args[1].equals("undefined")) {
                purchaseResponse = getGson().fromJson(args[1].toString(), JS_PurchaseComplete.class);
            }
        } catch (Exception ex) {
        }
        bridgeListener.onRecordPurchaseCompleted(id, purchaseResponse);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from javascript
    public final void onPartnerValidateTokenCompleted(Object... args) {
        // args[0] must be a Number or the cast throws. intValue truncates any fraction.
        Number id = (Number) args[0];
        TempLogger.l(" onPartnerValidateTokenCompleted");
        bridgeListener.onPartnerValidateTokenCompleted(id.intValue());
    }

    // =================================================================================================================
    //  Log
    // =================================================================================================================

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public String getScriptBridgeVersion() {
        return BridgeVersion;
    }// MUST NEVER CHANGE NAME OR THE STRING

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public String getBrowser()// SHOULD never change
    {
        // A fixed value, independent of the device's real browser.
        return "chrome";
    }

    @SuppressWarnings("UnusedDeclaration")//Called from the script
    public String getPlatform() {
        // A fixed value that identifies this bridge to the script.
        return "android";
    }// MUST never change with out updating the webpage

    // messages are truncated to 10000 characters
    private void writeLog(Log.LogLevel level, String str) {
        // Uses the tag from AndroidLogger. A null message throws NullPointerException, which the
        // logV to logE callers catch and send to setError.
        String msg = str.substring(0, Math.min(10000, str.length()));
        Log.log(level, tag, msg);
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void logV(String msg) {
        try {
            // Each log level method writes to TempLogger in full and to the platform log
            // truncated. A failure is recorded with the message for context.
            TempLogger.l("log:" + msg);
            writeLog(Log.LogLevel.Verbose, msg);
        } catch (final Throwable e) {
            setError("Error logV " + msg, e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void logD(String msg) {
        try {
            TempLogger.l("log:" + msg);
            writeLog(Log.LogLevel.Debug, msg);
        } catch (final Throwable e) {
            setError("Error logD " + msg, e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void logI(String msg) {
        try {
            TempLogger.l("log:" + msg);
            writeLog(Log.LogLevel.Info, msg);
        } catch (final Throwable e) {
            setError("Error logI " + msg, e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void logW(String msg) {
        try {
            TempLogger.l("log:" + msg);
            writeLog(Log.LogLevel.Warning, msg);
        } catch (final Throwable e) {
            setError("Error logW " + msg, e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")//Called from Javascript
    public final void logE(String msg) {
        try {
            TempLogger.l("log:" + msg);
            writeLog(Log.LogLevel.Error, msg);
        } catch (final Throwable e) {
            setError("Error logE " + msg, e);
        }
    }

    // =================================================================================================================
    //  Console
    // =================================================================================================================

    // returns a 100000 character string of 'a'
    @SuppressWarnings("UnusedDeclaration")
    public String bar() {
        // The 5 ms sleep runs before the string is built. An interrupt is printed and the method
        // goes on.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] bytes = new byte[100000];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) 'a';
        }

        return new String(bytes);
    }

    // =================================================================================================================
    // compatibility
    // =================================================================================================================

    @Override
    public void onScriptExecutionEnded() {

    }

}
