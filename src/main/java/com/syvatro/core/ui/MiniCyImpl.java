/*
 * Serves as the central runtime object for an Android app: it reads package metadata, picks a
 * certificate profile by matching the signing key's MD5 fingerprint and debuggable flag, and
 * creates and starts a set of managers. init() must be called exactly once and runs these steps in
 * a fixed order before installing itself as the default uncaught-exception handler. Analytics
 * calls, crash reports and module lookups fan out over the managers in registration order. Toasts
 * and activity actions are routed to the UI handler or the activity stack, and most other
 * accessors pass through to the Application.
 */
package com.syvatro.core.ui;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvatro.core.exceptions.BadImplementationException;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.IAnalyticsModule;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.utils.AndroidLogger;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public final class MiniCyImpl extends AndroidLogger implements MiniCy, Thread.UncaughtExceptionHandler, BL_ManagerDelegator {

    /**
     * Starts true; resolveCertificate overwrites it from the matched certificate's debuggable
     * flag, and cancelDebug clears it.
     */
    private boolean isDebug = true;
    private boolean isAllowedToShowDebugToast = true;

    private final MiniCyBuilder.Config config;
    /**
     * get() returns null once the Application is garbage collected, and every getter that reads
     * getApplication() depends on it.
     */
    private final WeakReference<Application> applicationRef;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that runs this
     * constructor, so posted work runs on that thread.
     */
    private final Handler uiHandler;
    private final ActivityStack activityStackHandler;

    /**
     * Keyed by the class passed to addManager. Registering the same class again replaces the entry
     * here, but the list below keeps both instances.
     */
    private HashMap<Class<? extends BaseManager>, BaseManager> managers = new HashMap<>();
    /**
     * Keeps registration order; init, module processing and crash callbacks all walk this list.
     */
    private ArrayList<BaseManager> orderedManagers = new ArrayList<>();

    /**
     * Set at the end of init so that a second init call throws instead of registering managers and
     * the exception handler twice.
     */
    private boolean loaded;

    private AppMeta meta;
    private Gson gson;

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public MiniCyImpl(final MiniCyBuilder.Config config) {
        this.config = config;
        this.applicationRef = new WeakReference<>(config.application);
        this.uiHandler = new Handler();
        this.activityStackHandler = new ActivityStack(uiHandler);
        this.gson = config.gson;
    }

    /**
     * Snapshot of package data taken once during init; getVersionCode reads versionCode from it,
     * so that getter needs init to have run.
     */
    private class AppMeta {
        private String name;
        private String packageName;
        private String version;
        private int versionCode;

        public AppMeta() {

        }

        private void populate() throws PackageManager.NameNotFoundException {
            packageName = getApplication().getPackageName();

            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            // Uses the name field of ApplicationInfo, which is not the app's display label.
            name = getPackageManager().getApplicationInfo(packageName, 0).name;
            version = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
    }

    /**
     * Hashes the bytes and renders each digest byte as two lowercase hex digits joined by colons.
     * For example, bytes 0x0A and 0xFF give "0a:ff", and an MD5 digest of 16 bytes gives 47
     * characters. An unknown algorithm name throws from getInstance.
     */
    protected static String doFingerprint(final byte[] key, final String algorithm)
            throws Exception {
        final MessageDigest sha1 = MessageDigest.getInstance(algorithm);
        sha1.update(key);
        final byte[] digest = sha1.digest();
        String finger = "";
        for (int i = 0; i < digest.length; i++) {
            if (i != 0) {
                finger += ":";
            }
            final int b = digest[i] & 0xff;
            final String s = Integer.toHexString(b);
            // toHexString drops the leading zero (0x0A gives "a"), so this pads single digits back
            // to two.
            if (s.length() == 1) {
                finger += "0";
            }
            finger += s;
        }
        return finger;
    }

    /**
     * Steps run in order: metadata, certificate, managers, exception handler. The handler is
     * installed last, so a crash during manager init is not routed through this object.
     */
    final void init() {
        if (loaded) {
            throw new BadImplementationException("Trying to load Cyborg for the second time!");
        }

        try {
            meta = new AppMeta();
            meta.populate();
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package is turned into an unchecked
            // failure that aborts init.
            throw new BadImplementationException("Can find my own package???");
        }

        resolveCertificate();
        initManagers();
        setExceptionHandler();

        loaded = true;
    }

    /**
     * Keeps the previous default handler so uncaughtException can forward to it after notifying
     * managers.
     */
    private void setExceptionHandler() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @SuppressLint("PackageManagerGetSignatures")
    private void resolveCertificate() {
        try {
            final String finger = doFingerprint(getApplication().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
                    .toByteArray(), "MD5");

            final Certificate[] certificates = Tools.getEnumValues(config.certificateType);
            logDebug("Found finger print: " + finger);
            final boolean myDebuggableFlag = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (myDebuggableFlag) {
                logWarning("Application is set to be debuggable");
            }
            for (final Certificate certificate : certificates) {
                logDebug("Comparing: " + certificate + "(" + certificate.getMD5() + ")");
                // Both sides are lowercased, so getMD5 values may use either case but must use the
                // same colon-separated form doFingerprint produces.
                if (certificate.getMD5().toLowerCase().equals(finger.toLowerCase())) {
                    logDebug("Comparing debuggable mode: " + certificate.isDebuggable() + " vs application:" + myDebuggableFlag);
                    if (myDebuggableFlag == certificate.isDebuggable()) {
                        config.defaultCertificate = certificate;
                    }
                }
            }
            isDebug = config.defaultCertificate.isDebuggable();
        } catch (final Exception e) {
            // Any failure, including a lookup or hashing error, is only logged;
            // config.defaultCertificate keeps whatever value it had before.
            logInfo("Error getting defaultCertificate, assuming release version...", e);
        } finally {
            logInfo("Found Certificate: " + config.defaultCertificate.name());
            // The chosen certificate's minimum log level sets global log visibility, whether or
            // not a match was found.
            Log.setShowLogs(config.defaultCertificate.getMinLogLevel());
        }
    }

    @Override
    public final Certificate getCertificate() {
        return config.defaultCertificate;
    }

    /**
     * All managers are created and registered before any init runs, so a manager's init can look
     * up any other configured manager.
     */
    private void initManagers() {
        for (Class<? extends BaseManager> type : config.managerTypes) {
            addManager(type);
        }

        for (BaseManager manager : orderedManagers) {
            manager.init();
        }
    }

    /**
     * Creates the manager by reflection and gives it a back-reference to this object. It is
     * appended to the ordered list and mapped under the exact class passed in.
     */
    public final <Type extends BaseManager> void addManager(final Class<Type> type) {
        final BaseManager manager = Tools.createNewInstance(type);
        manager.setManager(this);
        this.orderedManagers.add(manager);
        this.managers.put(type, manager);
        logInfo("Added manager: " + type.getSimpleName());
    }

    /**
     * Starts at the requested class and climbs superclasses until BaseManager, returning the first
     * registered match. A request for a subclass of a registered type therefore returns the
     * registered instance cast to that subclass. Asking for BaseManager itself skips the loop and
     * throws.
     */
    @Override
    public final <Type extends BaseManager> Type getManager(final Class<Type> type) {
        // walks up the class hierarchy until a registered manager type is found
        for (Class<?> iterType = type; iterType != BaseManager.class; iterType = iterType.getSuperclass()) {
            BaseManager manager = managers.get(iterType);
            if (manager != null) {
                return (Type) manager;
            }
        }
        throw new BadImplementationException("No manager installed for key type: " + type.getName());
    }

    @Override
    public void sendCrashlyticsLog(String msg) {
        logInfo(msg);
    }

    /**
     * If formatting fails, for example when a specifier does not fit its argument, the exception
     * message is logged instead.
     */
    @Override
    public void sendCrashlyticsLog(String msg, Object... args) {
        try {
            sendCrashlyticsLog(String.format(msg, args));
        } catch (Exception exc) {
            sendCrashlyticsLog("error sending log:" + exc.getMessage());
        }
    }

    @Override
    public final PackageManager getPackageManager() {
        return getApplication().getPackageManager();
    }

    @Override
    public final ContentResolver getContentResolver() {
        return getApplication().getContentResolver();
    }

    @Override
    public final Application getApplication() {
        return applicationRef.get();
    }

    @Override
    public final void sendView(final String screenName) {
        sendCrashlyticsLog(screenName);
        logDebug("Analytics:" + screenName);

        this.processModulesOfType(IAnalyticsModule.class, new Processor<IAnalyticsModule>() {
            @Override
            public void process(IAnalyticsModule item) {
                item.sendView(screenName);
            }
        });
    }

    /**
     * The message is formatted separately for the crash log, the debug log and each analytics
     * module.
     */
    @Override
    public final void sendView(final String format, final Object... objects) {
        sendCrashlyticsLog(String.format(format, objects));
        logDebug("Analytics:" + String.format(format, objects));

        this.processModulesOfType(IAnalyticsModule.class, new Processor<IAnalyticsModule>() {
            @Override
            public void process(IAnalyticsModule item) {
                item.sendView(String.format(format, objects));
            }
        });
    }

    @Override
    public final void sendEvent(final String category, final String action, final String label, final long value) {
        // All four fields are joined with " - " into one log line before the event is dispatched.
        sendCrashlyticsLog("Analytics Event: " + category + " - " + action + " - " + label + " - " + value);

        Processor<IAnalyticsModule> processor = new Processor<IAnalyticsModule>() {
            @Override
            public void process(IAnalyticsModule item) {
                item.sendEvent(category, action, label, value);
            }
        };

        this.processModulesOfType(IAnalyticsModule.class, processor);
    }

    @Override
    public final void sendException(final String message, final Throwable throwable, final boolean fatal) {
        sendCrashlyticsLog(Tools.exceptionToString(message, throwable));

        this.processModulesOfType(IAnalyticsModule.class, new Processor<IAnalyticsModule>() {
            @Override
            public void process(IAnalyticsModule item) {
                item.sendException(message, throwable, fatal);
            }
        });
    }

    /**
     * Visits managers in registration order and calls the processor only on those whose class is
     * assignable to the given type. A processor exception is swallowed so the remaining modules
     * still run.
     */
    @Override
    public <T> void processModulesOfType(Class<T> type, Processor<T> processor) {
        for (BaseManager manager : orderedManagers) {
            if (!type.isAssignableFrom(manager.getClass())) {
                continue;
            }

            try {
                processor.process((T) manager);
            } catch (Exception exception) {
                // moving on
            }
        }
    }

    /**
     * Every manager is notified in registration order before the saved previous handler is called.
     * If a manager's onApplicationCrashed throws, the later managers and the previous handler are
     * skipped.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        logError("uncaughtException on Thread: " + thread.getName(), ex);
        sendCrashlyticsLog("uncaughtException on Thread: " + thread.getName());

        for (BaseManager manager : orderedManagers) {
            manager.onApplicationCrashed(ex);
        }

        defaultExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * The arguments are resolved into the string first, then the length is passed on to the main
     * toast method.
     */
    @Override
    public void toast(int length, int resId, Object... args) {
        toast(getString(resId, args), length);
    }

    @Override
    public String getString(int resId, Object... args) {
        return getApplication().getString(resId, args);
    }

    @Override
    public Spanned getStringAsHtml(int resId, Object[] args) {
        return Html.fromHtml(getString(resId, args));
    }

    @Override
    public Drawable getDrawable(int resId) {
        // Context.getDrawable exists from API 21; older versions fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= 21) {
            return getApplication().getDrawable(resId);
        } else {
            return getApplication().getResources().getDrawable(resId);
        }
    }

    /**
     * Shows the toast at once on the main thread. On other threads it posts to uiHandler, which
     * runs the toast on the thread that built this object.
     */
    @Override
    public final void toast(final String text, final int length) {
        if (Thread.currentThread() == getMainLooper().getThread()) {
            showToast(text, length);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(text, length);
                }
            });
        }
    }

    private Looper getMainLooper() {
        return Looper.getMainLooper();
    }

    protected void showToast(final String text, final int length) {
        Toast.makeText(getApplication(), text, length).show();
    }

    /**
     * The message is always logged. The toast also needs isDebug() to return true and debug toasts
     * to be allowed.
     */
    @Override
    public final void toastDebug(final String text) {
        final String message = "DEBUG: " + text;
        sendCrashlyticsLog(message);
        logInfo(message);

        if (!isDebug()) {
            return;
        }

        if (!isAllowedToShowDebugToast) {
            return;
        }

        toast(message, Toast.LENGTH_LONG);
    }

    @Override
    public final Gson getGson() {
        return gson;
    }

    @Override
    public final Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    @Override
    public final Resources getResources() {
        return getApplication().getResources();
    }

    @Override
    public final String getPackageName() {
        return getApplication().getPackageName();
    }

    @Override
    public final Handler getUI_Handler() {
        return uiHandler;
    }

    @Override
    public final void startActivity(Intent intent) {
        getApplication().startActivity(intent);
    }

    @Override
    public final int getVersionCode() {
        return meta.versionCode;
    }

    /**
     * Unlike getVersionCode, this queries the package manager on every call and returns an empty
     * string if the package lookup fails.
     */
    @Override
    public final String getVersion() {
        try {
            return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public final Object getSystemService(String name) {
        return getApplication().getSystemService(name);
    }

    /**
     * Queues the launch on the activity stack, which runs it later with a BaseActivity, so the
     * intent is started from an activity rather than the application.
     */
    protected void openActivityInStack(final Intent intent) {
        postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(final BaseActivity activity) {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public final void postActivityAction(final ActivityStackAction action) {
        activityStackHandler.addItem(action);
    }

    /**
     * True when the activity stack currently holds an activity.
     */
    @Override
    public boolean hasActiveActivity() {
        return activityStackHandler.getActivity() != null;
    }

    @Override
    public void setActivityInForeground(final BaseActivity activity) {
        activityStackHandler.setScreen(activity);
    }

    /**
     * Like openActivityInStack, but starts the activity for a result so the result returns to the
     * activity that runs the action.
     */
    protected void openActivityInStackForResult(final Intent intent, final int requestCode) {
        postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(final BaseActivity activity) {
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    public boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Returns immediately unless isDebug() reports true. Otherwise it blocks the calling thread
     * until a debugger attaches.
     */
    @Override
    public void waitForDebugger() {
        if (!isDebug()) {
            return;
        }
        Debug.waitForDebugger();
    }

    @Override
    public void cancelDebug() {
        isDebug = false;
    }


    @Override
    public boolean isAllowedToShowDebugToast() {
        return isAllowedToShowDebugToast;
    }

    @Override
    public void setAllowedToShowDebugToast(boolean isAllowedToShowDebugToast) {
        this.isAllowedToShowDebugToast = isAllowedToShowDebugToast;
    }

    /**
     * Returns true if any of these build-property checks matches a value typical of emulator
     * images.
     */
    @Override
    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    /**
     * Each certificate profile is selected by MD5 fingerprint plus debuggable flag. It supplies
     * the log level applied at startup and a name used in logs.
     */
    public interface Certificate {
        Environment getEnvironment();

        String getMD5();

        Log.LogLevel getMinLogLevel();

        boolean isDebuggable();

        String name();
    }

    /**
     * Describes a backend target by its base URL and display name, reached through
     * Certificate.getEnvironment.
     */
    public interface Environment {
        String getBaseUrl();

        String getPrettyName();
    }

}
