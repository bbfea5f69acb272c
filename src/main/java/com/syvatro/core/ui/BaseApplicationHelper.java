package com.syvatro.core.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.syvatro.core.consts.ServiceLifecycleState;
import com.syvatro.core.interfaces.ApplicationLifeCycleListener;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.interfaces.ServiceLifecycleListener;
import com.syvatro.core.utils.DynamicStringResolver;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;

import java.util.Locale;

/**
 * Base for the app-wide helper: holds the Application, the MiniCy module container and the link to
 * ApplicationService. Most methods use miniCy, so they must not run before onCreateCalled has
 * called createMiniCy.
 */
public abstract class BaseApplicationHelper implements BL_ManagerDelegator {

    protected final String TAG = this.getClass().getSimpleName();

    protected Application applicationObject;

    // common fields
    private boolean automationRun;
    /**
     * Set in onCreateCalled, so getInstance returns null until then. A second helper replaces the
     * first.
     */
    private static BaseApplicationHelper instance;
    protected MiniCy miniCy;

    // communication with application service
    private ApplicationService applicationService;
    private boolean boundToService;

    // last known locale, used to detect locale changes
    private Locale currentLocal;

    /**
     * Binding callbacks come on the main thread. Each state change is passed to every
     * ServiceLifecycleListener module through dispatchEvent.
     */
    private ServiceConnection applicationServiceConnector = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the application service, cast the IBinder and get the service instance
            ApplicationService.LocalBinder binder = (ApplicationService.LocalBinder) service;
            // Only valid when the service runs in this process. The cast fails if the binder is
            // not a LocalBinder.
            applicationService = binder.getService();

            logDebug(TAG, "Application service instance has been connected, " + applicationService);
            dispatchServiceLifecycleState(ServiceLifecycleState.ServiceConnected);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            logDebug(TAG, "Application service instance has been disconnected, " + applicationService);
            // Cleared so that stopAppService returns early once the connection is lost.
            applicationService = null;
            dispatchServiceLifecycleState(ServiceLifecycleState.ServiceDisconnected);
        }
    };

    // static

    public static BaseApplicationHelper getInstance() {
        return instance;
    }

    // instance

    private void dispatchServiceLifecycleState(final ServiceLifecycleState state) {
        dispatchEvent(ServiceLifecycleListener.class, new Processor<ServiceLifecycleListener>() {
            public void process(ServiceLifecycleListener module) {
                state.process(module);
            }
        });
    }

    protected void buildManagers() {

    }

    public void onCreateCalled(Application applicationObject) {
        this.applicationObject = applicationObject;
        // Published before createMiniCy, so code run while modules are built can already reach the
        // helper through getInstance.
        instance = this;
        createMiniCy();
        // Runs after createMiniCy, because dispatchEvent needs miniCy to be set.
        dispatchEvent(ApplicationLifeCycleListener.class, new Processor<ApplicationLifeCycleListener>() {
            @Override
            public void process(ApplicationLifeCycleListener object) {
                object.onApplicationCreated();
            }
        });
    }

    // common application methods

    public abstract void createMiniCy();

    /**
     * Calls the processor once for each module that is of the given type. A null miniCy throws
     * here.
     */
    protected final <T> void dispatchEvent(Class<T> classOfListener, Processor<T> processor) {
        miniCy.processModulesOfType(classOfListener, processor);
    }

    /**
     * used for automation
     */
    public final void setAutomated() {
        automationRun = true;
    }

    /**
     * used for automation
     */
    public final boolean isAutomated() {
        return automationRun;
    }

    /**
     * avoid using this method.
     */
    public final MiniCy getBL_Manager() {
        return miniCy;
    }

    /**
     * called by activity on configuration change event
     */
    public final boolean hasLocaleChanged() {

        Configuration cfg = applicationObject.getResources().getConfiguration();
        Locale locale = cfg.locale;


        // Compares by reference, not equals. The first call only records the locale and returns
        // false, so a change is reported only after an earlier call.
        if (currentLocal != null && currentLocal != locale) {
            currentLocal = locale;
            return true;
        }

        currentLocal = locale;

        return false;
    }

    /**
     * the client application should call this method in order
     * to start the application service (which runs in foreground
     * and make sure application services will not be killed
     * when running in background).
     */
    public final void startAppService() {
        Intent intent = new Intent(applicationObject, ApplicationService.class);
        setupAppServiceIntent(intent);

        // From API 26 on, a background app must start the service with startForegroundService, and
        // the service must then call startForeground soon.
        if (Build.VERSION.SDK_INT >= 26) {
            applicationObject.startForegroundService(intent);
        } else {
            applicationObject.startService(intent);
        }

        // Binds after starting, so the service keeps running past an unbind. BIND_AUTO_CREATE
        // recreates it if it has died.
        applicationObject.bindService(intent, applicationServiceConnector, Context.BIND_AUTO_CREATE);
        // Set here, not in onServiceConnected, so an unbind can happen before the connection
        // arrives.
        boundToService = true;
    }

    /**
     * @param permanent- if true the service is stopped,
     *                   else it is only unbound.
     */
    public final synchronized void stopAppService(boolean permanent) {
        // Does nothing until the service has connected, even if a bind is pending. boundToService
        // keeps its value in that case.
        if (applicationService == null) {
            return;
        }

        // make sure we remove the notification from notification area
        applicationService.stopForeground(true);

        // The permanent path also stops the service; in both cases a bound connection is unbound.
        if (permanent) {
            applicationService.stopSelf();
        }
        if (boundToService) {
            applicationObject.unbindService(applicationServiceConnector);
        }

        // in any case the service will not be bounded upon this method returns
        boundToService = false;
    }

    protected abstract void setupAppServiceIntent(Intent intent);

    @Override
    public <Type extends BaseManager> Type getManager(Class<Type> cls) {
        return miniCy.getManager(cls);
    }

    // Logging

    public final void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public final void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public final void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public final void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public final void logWarning(String msg, Throwable throwable) {
        Log.w(TAG, msg, throwable);
    }

    public final void logError(String msg) {
        Log.e(TAG, msg);
    }

    public final void logError(Throwable throwable) {
        Log.e(TAG, throwable);
    }

    public final void logError(String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }

    /**
     * Verbose string with formatting
     */
    public final void logVerbose(String str, Object... params) {
        // String.format throws if the format string and the params do not match.
        String msg = String.format(str, params);
        Log.v(TAG, msg);
    }

    /**
     * Debug string with formatting
     */
    public final void logDebug(String str, Object... params) {
        String msg = String.format(str, params);
        Log.d(TAG, msg);
    }

    /**
     * Information string with formatting
     */
    public final void logInfo(String str, Object... params) {
        String msg = String.format(str, params);
        Log.i(TAG, msg);
    }

    /**
     * Warning string with formatting
     */
    public final void logWarning(String str, Object... params) {
        String msg = String.format(str, params);
        Log.w(TAG, msg);
    }

    /**
     * Error string with formatting
     */
    public final void logError(String str, Object... params) {
        String msg = String.format(str, params);
        Log.e(TAG, msg);
    }

    public boolean isDebug() {
        return miniCy.isDebug();
    }

    @Override
    public void sendCrashlyticsLog(String str) {
        getBL_Manager().sendCrashlyticsLog(str);
    }

    @Override
    public void sendCrashlyticsLog(String str, Object... params) {
        // Any exception from the crash-log call is swallowed, so formatting errors never reach the
        // caller. The single-argument overload above has no such guard.
        try {
            getBL_Manager().sendCrashlyticsLog(str, params);
        } catch (Exception e) {
            return;
        }
    }

    public void toast(final int duration, final String toastMessage) {

        // Off the main thread, the call is posted to the UI handler and repeated there, so a Toast
        // is only ever created on the main thread.
        if (!miniCy.isMainThread()) {
            miniCy.getUI_Handler().post(new Runnable() {
                public void run() {
                    toast(duration, toastMessage);
                }
            });

            return;
        }
        Toast.makeText(applicationObject, Tools.removeHtmlTags(toastMessage), duration).show();
    }

    /**
     * Show a toast message
     *
     * @param duration    how long to display the message. Either {@link Toast#LENGTH_SHORT} or
     *                    {@link Toast#LENGTH_LONG}
     * @param id          resource id of translated string
     * @param toastFormat arguments for string format
     */
    public final void toast(int duration, int id, Object... toastFormat) {
        // Formats the resource string with the arguments before showing it. An unknown id throws
        // Resources.NotFoundException.
        toast(duration, applicationObject.getString(id, toastFormat));
    }

    /**
     * Display a toast message
     *
     * @param duration     how long to display the message. Either {@link Toast#LENGTH_SHORT} or
     *                     {@link Toast#LENGTH_LONG}
     * @param toastMessage translatable text resolver
     */
    public final void toast(int duration, final DynamicStringResolver toastMessage) {
        toast(duration, toastMessage.resolveString());
    }

    public final void toastDebug(String str) {
        if (miniCy.isDebug()) {
            toast(Toast.LENGTH_SHORT, str);
        }
    }

    /**
     * Returns null when the package has no launcher activity.
     */
    public Intent getLauncherIntent() {
        // it will be part of the PackageManager, if it can find it...
        return applicationObject.getPackageManager().getLaunchIntentForPackage(applicationObject.getPackageName());
    }

    /**
     * override this method if you have a version code
     *
     * @return version code if any, or -1
     */
    public int getVersionCode() {
        // -1 means no version code is known.
        return -1;
    }
}
