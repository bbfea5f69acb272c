/*
 * Runs per-service JavaScript jobs for scanning, revoking, last-used apps, permission scanning and
 * login checks. Each public execute method wraps the caller's listener in one that forwards
 * callbacks and sends analytics events, then usually posts the work to a single background looper.
 * executeScript checks connectivity, resolves the shared bridge script and the type-specific
 * script, and joins them. Scripts come from the cache, the server or a cached file as a fallback.
 * At start-up, the looper's thread is held by a task that waits on InitializingMonitor until
 * enableScriptExecutions is called, so posted work queues until then. Connectivity failures can
 * post one shared dialog action to the current activity.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.CacheManager.CacheFolder;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.HttpManager.HttpRequest;
import com.syvatro.mypermissions.managers.scriptExecuter.LastUsedAppsScriptExecuter.LastUsedAppsScriptExecutionListener;
import com.syvatro.mypermissions.managers.scriptExecuter.LastUsedAppsScriptExecuter.LastUsedAppsScriptExecutionListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.LoginScriptExecuter.LoginExecutionListener;
import com.syvatro.mypermissions.managers.scriptExecuter.LoginScriptExecuter.LoginExecutionListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.PermissionsScannerScriptExecuter.ScanPermissionsScannerExecutionListener;
import com.syvatro.mypermissions.managers.scriptExecuter.PermissionsScannerScriptExecuter.ScanPermissionsScannerExecutionListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.RevokeApplicationScriptExecuter.RevokeApplicationExecutionListener;
import com.syvatro.mypermissions.managers.scriptExecuter.RevokeApplicationScriptExecuter.RevokeApplicationExecutionListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter.ScanningExecutionListener;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter.ScanningExecutionListenerImpl;
import com.syvatro.mypermissions.managers.socialService.ScriptType;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.utils.Tools;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Executes JavaScript in background and on screen.
 * 
 */
public final class ScriptExecutionManager extends BaseManager {

    /**
     * Handler used for all script executions.
     */
    private Handler handler;

    /**
     * Monitor used to hold script execution until it is enabled.
     */
    public static final Object InitializingMonitor = new Object();

    /**
     * Whether script executions were enabled, guarded by {@link #InitializingMonitor}.
     */
    private boolean executionsEnabled;

    /**
     * Default constructor.
     */
    public ScriptExecutionManager() {
    }

    /**
     * Vector of pending scan requests.
     */
    private final Vector<SocialService> pendindServicesForScan = new Vector<SocialService>();

    /**
     * Called by the manager delegator when the manager is initialized.
     */
    @Override
    protected void init() {
        // Every script task of this manager runs on this one looper, taken by name from
        // ThreadsManager. Because a Handler runs its messages one at a time on the looper's
        // thread, posted executions never overlap and run in the order they were posted.
        final Looper lopper = getManager(ThreadsManager.class)
                .getLopper("Thread_BackgroundScriptExecution");
        handler = new Handler(lopper);
        // This is the first task queued on the looper. It blocks the thread until
        // enableScriptExecutions sets executionsEnabled, so every later post (scan, revoke, login
        // and the others) waits in the queue behind it instead of running early.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (InitializingMonitor) {

                    try {
                        // The flag is checked in a loop, so a spurious wakeup cannot release the
                        // thread early. If enableScriptExecutions already ran before this task
                        // started, the loop is skipped and nothing waits.
                        while (!executionsEnabled) {
                            InitializingMonitor.wait();
                        }
                    } catch (InterruptedException e) {
                        // On interruption the wait ends with only a log entry, and the queued
                        // executions start even though executionsEnabled may still be false.
                        logError("Error", e);
                    }
                    return;
                }
            }
        });
    }

    /**
     * Check if scanning is running for the given {@link SocialService}.
     * 
     * @param serviceToScan
     *            the {@link SocialService} to be cheked as scanning in progress.
     * @return
     *         <code>true</code> if scanning , <code>false</code> otherwise.
     */
    public boolean isScanning(final SocialService serviceToScan) {
        // Membership uses the Vector's synchronized contains, which compares with equals. A
        // service stays listed from the moment executeScanScript accepts it until scanCompleted is
        // called for it.
        return pendindServicesForScan.contains(serviceToScan);
    }

    /**
     * Marks the scan for the given {@link SocialService} as completed.
     * 
     * @param serviceToScan
     *            the {@link SocialService} whose scan has completed.
     */
    public final void scanCompleted(final SocialService serviceToScan) {
        // The pending entry is removed only here, so a service accepted by executeScanScript keeps
        // refusing new scans until completion is reported. Removing a service that is not listed
        // does nothing.
        pendindServicesForScan.remove(serviceToScan);
    }

    /**
     * Executes scanning script for the given service.
     *
     * @param async
     *            whether to run the script on the background thread.
     * @param isBackground
     *            if running in background
     * @param serviceToScan
     *            the service to scan.
     * @param scanKey
     *            the analytics key of the scan request.
     * @param executionListener
     *            Listener to be notified when the script will end.
     */
    public final void executeScanScript(final boolean async, final boolean isBackground,
            final SocialService serviceToScan, final String scanKey,
            final ScanningExecutionListener executionListener) {

        // Checks if scan is running for the social service.
        if (pendindServicesForScan.contains(serviceToScan)) {
            // A second request for a service that is still pending is refused. The caller gets
            // onSkipped, and no wrapper, post or analytics event is created.
            logWarning("Script already running for: " + serviceToScan.getDisplayName());
            executionListener.onSkipped();
            return;
        }

        // The wrapper forwards each callback to the caller's listener without a null check, so
        // executionListener is required here. It adds analytics events tagged with scanKey and the
        // service key.
        final ScanningExecutionListenerImpl executionListenerWrapper = new ScanningExecutionListenerImpl() {
            @Override
            public void onNewAppDetected(final SocialAppBean appBean) {
                executionListener.onNewAppDetected(appBean);
            }

            @Override
            public void onError(final ScriptExecutionException e) {
                executionListener.onError(e);

                // Checks for connectivity
                if (!isBackground && e.getCause() != null && e.getCause() instanceof IOException) {
                    // The connectivity dialog is posted only for foreground scans whose failure
                    // has an IOException cause. One such case is the wrapped exception
                    // executeScript builds when checkWebConnectiity fails.
                    application.postActivityAction(NoConnectivityDialog);
                }

                // Error reporting is skipped when no scanKey was given. The same check guards the
                // start and end events below.
                if (scanKey != null) {
                    sendEvent(scanKey, "ERROR/" + serviceToScan.getKey(), e.getMessage(), 1);
                    sendException(scanKey + "/" + "ERROR" + "/" + serviceToScan.getKey(), e, false);
                }
            }

            @Override
            public void onScanStarted() {
                executionListener.onScanStarted();
            }

            @Override
            public void onShowLoginRequested() {
                executionListener.onShowLoginRequested();
                sendEvent(scanKey, "ERROR/" + serviceToScan.getKey(), "USER_NOT_LOGGED_IN", 1);
            }

            @Override
            public void onShowPageRequested() {
                executionListener.onShowPageRequested();
            }

            @Override
            public void onSkipped() {
                executionListener.onSkipped();
            }

            @Override
            public void onScriptEnded(final int scriptDuration) {
                executionListener.onScriptEnded(0);

                if (scanKey != null) {
                    sendEvent(scanKey, "ENDED", serviceToScan.getKey(), 1);
                    // ENDED counts one finished run. DURATION carries the duration reported by the
                    // executer as its value, so the two events can be aggregated separately.
                    sendEvent(scanKey, "DURATION", serviceToScan.getKey(), scriptDuration);
                }
            }

            @Override
            public void onScriptStarted() {
                executionListener.onScriptStarted();
                if (scanKey != null) {
                    sendEvent(scanKey, "STARTED", serviceToScan.getKey(), 1);
                }
            }

        };

        // The service is marked pending before the work is posted. That way a second call made
        // while this scan is still queued on the handler is already skipped.
        pendindServicesForScan.add(serviceToScan);
        // Post scan execution to background thread...
        if (async) {
            // With async the scan joins the background looper queue behind any earlier work.
            // Otherwise executeScanScriptImpl, including the blocking connectivity check and any
            // script download, runs on the calling thread and is not held back by the start-up
            // wait.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executeScanScriptImpl(serviceToScan, isBackground, executionListenerWrapper);
                }
            });
        } else {
            executeScanScriptImpl(serviceToScan, isBackground, executionListenerWrapper);
        }
    }

    private void executeScanScriptImpl(final SocialService serviceToScan,
            final boolean isBackgroundScan,
            final ScanningExecutionListener executionListener) {

        // The executer comes from Tools.createNewInstance and is configured with the scan mode and
        // preferences before executeScript adds the script, service and listener.
        final ScannerScriptExecuter scriptExecuter = Tools
                .createNewInstance(ScannerScriptExecuter.class);
        scriptExecuter.setBackgroundScan(isBackgroundScan);
        scriptExecuter.setStorageManager(getManager(MyPreferencesManager.class));
        // The social services state is saved once executeScript returns, whether the script
        // succeeded or reported an error through the listener.
        executeScript(scriptExecuter, serviceToScan, ScriptType.Scan, executionListener);

        // Saves social network state.
        getManager(SocialNetworksManager.class).saveSocialServicesState();

    }

    /**
     * Executes revoking script for the given application.
     * 
     * @param bean
     *            the application whose permissions we should revoke.
     * @param executionListener
     *            Listener to be notified when the script will end.
     */
    public final void executeRevokeScript(final SocialAppBean bean,
            final RevokeApplicationExecutionListener executionListener) {

        // Unlike the scan wrapper, every forward here checks for a null executionListener. Callers
        // may pass null and still get the analytics events.
        final RevokeApplicationExecutionListener executionListenerWrapper = new RevokeApplicationExecutionListenerImpl() {

            @Override
            public void onRevokeFailed(ScriptExecutionException e) {
                if (executionListener != null) {
                    executionListener.onRevokeFailed(e);
                }
            }
            @Override
            public void onError(final ScriptExecutionException e) {
                // The label joins the service key and the revoke id. For example, service key
                // "svc" and revoke id "42" give the action "ERROR/svc/42" with the exception
                // message as its label.
                sendEvent("REVOKE_APP", "ERROR/" + bean.getServiceKey() + "/" + bean.getRevokeId(),
                        e.getMessage(), 1);
                sendException(
                        "REVOKE_APP/ERROR/" + bean.getServiceKey() + "/" + bean.getRevokeId(), e,
                        false);

                if (executionListener != null) {
                    executionListener.onError(e);
                }

                // Checks for connectivity.
                if (e.getCause() != null && e.getCause() instanceof IOException) {
                    // Revokes have no background flag, so any failure caused by an IOException
                    // posts the connectivity dialog.
                    application.postActivityAction(NoConnectivityDialog);
                }
            }

            @Override
            public void onScriptEnded(final int scriptDuration) {
                if (executionListener != null) {
                    executionListener.onScriptEnded(scriptDuration);
                }

                sendEvent("REVOKE_APP", "ENDED",
                        bean.getServiceKey() + "/" + bean.getRevokeId(), 1);
                sendEvent("REVOKE_APP", "DURATION",
                        bean.getServiceKey() + "/" + bean.getRevokeId(), scriptDuration);

            }

            @Override
            public void onShowPageRequested() {
                if (executionListener != null) {
                    executionListener.onShowPageRequested();
                }
            }

            @Override
            public void onShowLoginRequested() {
                if (executionListener != null) {
                    executionListener.onShowLoginRequested();
                }
            }

            @Override
            public void onApplicationRevoked(boolean manual) {

                if (executionListener != null) {
                    executionListener.onApplicationRevoked(manual);
                }

                // APPLICATION_REVOKED is sent for both manual and non-manual revokes. The manual
                // flag is passed only to the listener.
                sendEvent("REVOKE_APP", "APPLICATION_REVOKED",
                        bean.getServiceKey() + "/" + bean.getRevokeId(), 1);
            }

            @Override
            public void onScriptStarted() {
                if (executionListener != null) {
                    executionListener.onScriptStarted();
                }

                sendEvent("REVOKE_APP", "STARTED", bean.getServiceKey() + "/"
                        + bean.getRevokeId(), 1);
            }

        };

        // The executer is created and the service is looked up on the background thread. Nothing
        // happens for this bean until the start-up wait has been released and earlier posts have
        // finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final RevokeApplicationScriptExecuter scriptExecuter = Tools
                        .createNewInstance(RevokeApplicationScriptExecuter.class);
                scriptExecuter.setAlertBean(bean);
                // The bean carries only a service key, so the SocialService is resolved through
                // SocialNetworksManager at run time.
                final SocialService service = getManager(SocialNetworksManager.class).getService(
                        bean.getServiceKey());
                executeScript(scriptExecuter, service, ScriptType.Revoke, executionListenerWrapper);
            }
        });

    }

    /**
     * Executes script for going to Last Used Apps screen.
     * 
     * @param service
     *            The service to check for running application.
     * @param executionListener
     *            listener which will get the last used app.
     */
    public void executeLastUsedScript(final SocialService service,
            final LastUsedAppsScriptExecutionListener executionListener) {

        // Provides a listener wrapper for logging analytics events. //
        final LastUsedAppsScriptExecutionListener executionListenerWrapper = new LastUsedAppsScriptExecutionListenerImpl() {

            @Override
            public void onScriptStarted() {
                if (executionListener != null) {
                    executionListener.onScriptStarted();
                }
                // Events are keyed by service.getKey(), so service is needed even when the caller
                // passes a null listener.
                sendEvent("LAST_USED", "STARTED", service.getKey(), 1);
            }

            @Override
            public void onScriptEnded(final int duration) {
                if (executionListener != null) {
                    executionListener.onScriptEnded(duration);
                }
                sendEvent("LAST_USED", "ENDED", service.getKey(), 1);
                sendEvent("LAST_USED", "DURATION", service.getKey(), duration);
            }

            @Override
            public void onError(final ScriptExecutionException e) {
                if (executionListener != null) {
                    executionListener.onError(e);
                }
                sendEvent("LAST_USED", "ERROR/" + service.getKey(), e.getMessage(), 1);
                sendException("LAST_USED/ERROR/" + service.getKey(), e, false);
            }

            @Override
            public void updateLastUsed(final String appId, final boolean started) {
                // The last-used update and the completion callback are only forwarded and send no
                // analytics events.
                if (executionListener != null) {
                    executionListener.updateLastUsed(appId, started);
                }
            }

            @Override
            public void onActionCompleted() {
                if (executionListener != null) {
                    executionListener.onActionCompleted();
                }
            }

        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                final LastUsedAppsScriptExecuter scriptExecuter = Tools
                        .createNewInstance(LastUsedAppsScriptExecuter.class);
                // The last-used executer needs no extra setup beyond what executeScript gives it.
                executeScript(scriptExecuter, service, ScriptType.LastUsed,
                        executionListenerWrapper);
            }
        });
    }

    /**
     * Executes script for checking the list of permissions of the given application on the
     * background thread.
     * 
     * @param appBean
     *            The {@link SocialAppBean} for which we wish to access the page with the list of
     *            permissions.
     */
    public final void executeScanAppsPermissionsScript(final SocialAppBean appBean,
            final ScanPermissionsScannerExecutionListener executionListener) {

        // Provides wrapper to listener for logging analytics events.
        final ScanPermissionsScannerExecutionListener executionListenerWrapper = new ScanPermissionsScannerExecutionListenerImpl() {
            @Override
            public void onError(final ScriptExecutionException e) {
                // This wrapper calls the caller's listener without a null check, so a listener is
                // required.
                executionListener.onError(e);

                // Checks Connectivity.
                if (e.getCause() != null && e.getCause() instanceof IOException) {
                    // As with revokes, the dialog is posted for any IOException cause, with no
                    // foreground check.
                    application.postActivityAction(NoConnectivityDialog);
                }

                sendEvent("PERMISSIONS_SCANNER", "ERROR/" + appBean.getServiceKey(), e.getMessage(), 1);
                sendException("PERMISSIONS_SCANNER/ERROR/" + appBean.getServiceKey(), e, false);
            }

            @Override
            public void onScriptEnded(final int scriptDuration) {

                executionListener.onScriptEnded(scriptDuration);

                sendEvent("PERMISSIONS_SCANNER", "ENDED", appBean.getServiceKey(), 1);
                sendEvent("PERMISSIONS_SCANNER", "DURATION", appBean.getServiceKey(), scriptDuration);
            }

            @Override
            public void onScriptStarted() {
                executionListener.onScriptStarted();

                sendEvent("PERMISSIONS_SCANNER", "STARTED", appBean.getServiceKey(), 1);
            }

            @Override
            public void onShowLoginRequested() {
                executionListener.onShowLoginRequested();
            }

            @Override
            public void onShowPageRequested() {
                executionListener.onShowPageRequested();
            }

            @Override
            public void permissionsScanResult(final String appData) {
                // Page data is unescaped before it reaches the caller. For example, "Tom &amp;
                // Jerry" arrives as "Tom & Jerry".
                final String cleanedData = replaceHtmlSpecialCharacter(appData);
                executionListener.permissionsScanResult(cleanedData);
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                final PermissionsScannerScriptExecuter scriptExecuter = Tools
                        .createNewInstance(PermissionsScannerScriptExecuter.class);
                // The bean is handed to the executer before executeScript sets the script and the
                // listener.
                scriptExecuter.setAppBean(appBean);
                final SocialService service = getManager(SocialNetworksManager.class).getService(
                        appBean.getServiceKey());
                executeScript(scriptExecuter, service, ScriptType.PermissionsScanner,
                        executionListenerWrapper);
            }
        });
    }

    /**
     * Executes script for checking if user is logged in a social service, on the background
     * thread.
     *
     * @param service
     *            Social Network to check if the user is logged in...
     * @param executionListener
     *            listener used by to notified about script execution status.
     */
    public final void executeLoginScript(final SocialService service,
            final LoginExecutionListener executionListener) {

        // Listeners wrapper for logging analytics events //
        final LoginExecutionListener executionListenerWrapper = new LoginExecutionListenerImpl() {

            @Override
            public void onScriptStarted() {
                if (executionListener != null) {
                    executionListener.onScriptStarted();
                }
                // Login checks report start, end, duration and errors. The result itself is
                // forwarded without an event.
                sendEvent("LOGIN_CHECK", "STARTED", service.getKey(), 1);
            }

            @Override
            public void onScriptEnded(final int duration) {
                if (executionListener != null) {
                    executionListener.onScriptEnded(duration);
                }
                sendEvent("LOGIN_CHECK", "ENDED", service.getKey(), 1);
                sendEvent("LOGIN_CHECK", "DURATION", service.getKey(), duration);
            }

            @Override
            public void onError(final ScriptExecutionException e) {
                if (executionListener != null) {
                    executionListener.onError(e);
                }
                sendEvent("LOGIN_CHECK", "ERROR/" + service.getKey(), e.getMessage(), 1);
                sendException("LOGIN_CHECK/ERROR/" + service.getKey(), e, false);
            }

            @Override
            public void loginCheckResult(final boolean success) {
                if (executionListener != null) {
                    executionListener.loginCheckResult(success);
                }
            }
        };

        // Post execution to background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final LoginScriptExecuter scriptExecuter 
                
                = Tools.createNewInstance(LoginScriptExecuter.class);
                executeScript(scriptExecuter, service, ScriptType.Login, executionListenerWrapper);
            }
        });
    }

    /**
     * Gets reference to the core Application.
     * 
     * @return Reference the core Application.
     */
    final MyPermissionsApplication getApplication() {
        // The cast assumes the manager's application object is a MyPermissionsApplication. Any
        // other type throws ClassCastException.
        return (MyPermissionsApplication) application;
    }

    public final void enableScriptExecutions() {
        // The flag is set under the monitor before notify, so the waiting start-up task sees true
        // when it wakes. A single notify is enough because init queues only one waiter. Calling
        // this before that task starts waiting also works, since its loop then sees the flag at
        // once.
        synchronized (InitializingMonitor) {
            executionsEnabled = true;
            InitializingMonitor.notify();
        }
    }

    /**
     * Resolves the correct script and executes it.
     * 
     * @param scriptExecuter
     * @param service
     * @param type
     * @param executionListener
     */
    @SuppressWarnings("null")
    private <Listener extends _ScriptExecutionListener, ScriptExecuter extends JavaScriptExecuter<Listener>> void executeScript(
            ScriptExecuter scriptExecuter, SocialService service, ScriptType type,
            Listener executionListener) {

        // Checks internet connectivity before
        try {
            // Connectivity is checked first, so an offline device fails before any script is
            // fetched. The listener gets a ScriptExecutionException whose cause is the
            // IOException, which is what the wrappers test to show the dialog.
            checkWebConnectiity();
        } catch (IOException e) {
            logError("Script execution aborted... No Internet Connection", e);
            executionListener.onError(new ScriptExecutionException("No Internet Connection", e));
            return;
        }

        String jsBridge;
        try {
            // The bridge is resolved before the type script. A failure of either ends the run
            // through onError, without init or runScript being called.
            jsBridge = resolveJavaScriptBridge();
        } catch (IOException e) {
            logError("Error resolving bridge script", e);
            executionListener.onError(new ScriptExecutionException("Error Fetching Bridge Script", e));
            return;
        }
        String script;
        try {
            script = resolveScript(type, service);
        } catch (IOException e) {
            logError("Error resolving '" + type + "' execution script", e);
            executionListener.onError(new ScriptExecutionException("Error Fetching '" + type + "' Script",
                    e));
            return;
        }

        try {
            // The executer receives this manager, the joined script, the service and the listener
            // before init. init must run before runScript.
            scriptExecuter.setManager(this);

            // The bridge text is prepended, so it is evaluated ahead of the service script in the
            // same source.
            scriptExecuter.setScript(jsBridge + script);
            scriptExecuter.setSocialService(service);
            scriptExecuter.setExecutionListener(executionListener);

            scriptExecuter.init();
            scriptExecuter.runScript();

        } catch (Throwable e) {
            // Any Throwable from setup or running is caught here, including Errors as well as
            // exceptions. It is reported to AnalyticsManager with the script type and service key,
            // then delivered through onError. A ScriptExecutionException is passed on unchanged;
            // anything else is wrapped.
            logError("Script '" + type + "' execution error", e);

            getManager(AnalyticsManager.class).reportScriptFailure(type, service.getKey(), e);
            final ScriptExecutionException see = e instanceof ScriptExecutionException 
                ? (ScriptExecutionException) e
                    : new ScriptExecutionException("Error scanning: " + service, e);
            executionListener.onError(see);
        }
    }

    /**
     * Checks if we have Internet connection before running a script.
     * 
     * @throws IOException
     *             if host "google.com" could not be reached or we don't have Internet connectivity.
     */
    private void checkWebConnectiity() throws IOException {

        // Opening a plain TCP socket to google.com on port 80 and closing it at once counts as
        // connectivity. A name lookup failure (UnknownHostException) or an unreachable host
        // surfaces as IOException. The call blocks its thread until the connection succeeds or
        // fails.
        Socket socket = null;
        try {
            try {
                socket = new Socket("google.com", 80); // Connect to google server
            } catch (IOException e) {
                throw e;
            }
        } finally {
            try {
                // socket stays null when the constructor throws, hence the check before closing.
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // A failure while closing is logged and ignored, so it never turns a successful
                // connection into a reported outage.
                logWarning("Ignoring...", e);
            }
        }
    }

    /**
     * Resolves the Bridge JavaScript.
     * 
     * @return The JS Script file.
     * @throws IOException
     *             thrown in case the script could not neither be loaed from server nor cached.
     */
    public final String resolveJavaScriptBridge() throws IOException {

        // There are three outcomes. Cached content without debug simulation is used as is. Missing
        // content triggers a fetch, and a failed fetch is thrown. In debug simulation a cached
        // copy is refetched, and a failed refetch is only logged.
        String content = CacheManager.BridgeScriptCacheDetails.getContentAsString();

        // Sometimes, for testing purposes, we want to fetch readed scripts from server anyway.
        if (content == null || isDebugSimulation()) {
            try {

                // Disposes of existing item to make sure cached items are cleared
                getManager(CacheManager.class).disposeOfCacheable(CacheManager.BridgeScriptCacheDetails);
                getManager(CacheManager.class).fetchCacheableItem(CacheManager.BridgeScriptCacheDetails);
            } catch (IOException e) {
                // It's okay, cached script will be used.
                if (isDebugSimulation() && content != null) {
                    logError("Error", e);
                } else {
                    throw e;
                }
            }
        }

        // The content is read again after the fetch so the freshly fetched bridge is returned.
        // When no fetch was needed, this returns the same cached text as before.
        content = CacheManager.BridgeScriptCacheDetails.getContentAsString();
        return content;
    }

    /**
     * Resolves the script to be executed.
     * 
     * @param scriptType
     *            The script type to load. See {@link ScriptType}.
     * @param service
     *            The service to load the script for.
     * @return The resolved script.
     * @throws IOException
     *             in case it's not possible to download or load the scanning script.
     */
    private String resolveScript(final ScriptType scriptType, final SocialService service)
            throws IOException {

        // Resolves Script...
        String socialNetworkScrapingScript = scriptType.getScript(service);

        // Load script from the server if none is loaded or we want to ensure the existing script
        // is up-to-date.
        if (socialNetworkScrapingScript == null || managerDelegator.isDebugSimulation()) {

            // The log prefix shows whether this is a forced debug refresh or a first load of the
            // script.
            logInfo((managerDelegator.isDebugSimulation() 
                    ? "+- DEBUG -+" 
                            : "+---+") + " Fetching '" + scriptType +
                    "' script for '" + service.getKey() + "' service...");

            try {
                fetchServiceScript(scriptType, service);
            } catch (IOException e) {
                // An IOException here means the server and the cached file both failed, because
                // fetchServiceScript already falls back to the file. Only in debug simulation with
                // a script already loaded is the older script kept; otherwise executeScript
                // reports the error.
                if (managerDelegator.isDebugSimulation() 
                        && socialNetworkScrapingScript != null) {
                    logError("Error", e);
                } else {
                    throw e;
                }
            }
        }

        // Gets freshest script.
        return scriptType.getScript(service);
    }

    /**
     * Fetches the script of the given type for the {@link SocialService} and sets it on the type.
     * 
     * @param type
     *            the script type to fetch.
     * @param service
     *            social network to fetch the scrape script for.
     * @throws IOException
     *             in case it's not possible to load or download the scraping script.
     */
    private final void fetchServiceScript(final ScriptType type, final SocialService service)
            throws IOException {

        String script;

        // Try getting updated social network scraping script from the internet.
        try {

            // A service with no URL for this type gets a placeholder script that calls
            // MyPermissions.log. The run then proceeds without any download or cache file.
            if (type.getScriptUrl(service) == null) {
                logWarning("No Script URL defined for " + service + 
                        " for script " + type);
                type.setScript(service, "MyPermissions.log(\"Not Implemented\");");
            } else {

                // Build script request...
                final HttpRequest fetchScript = new HttpRequest();
                fetchScript.setUrl(type.getScriptUrl(service));
                fetchScript.setMethod("GET");

                logInfo("+---- Fetching script from url: " + fetchScript.getUrl());

                // Executes script request...
                getManager(HttpManager.class).executeRequest(fetchScript);

                // Only a 200 response is accepted. Any other code becomes an IOException and takes
                // the same cache-file fallback as a network failure; for example, a 404 leads to
                // loadScriptFromFile.
                if (fetchScript.getResponseCode() == 200) {
                    script = fetchScript.getResponseStreamAsString();
                    logInfo("New " + type + " Script for '" + service.getKey()
                            + "' fetched from server.");

                    // Sets the script and saves it to the cache.
                    type.setScript(service, script);
                    // The script is set in memory before it is written to the cache. It is stored
                    // as bytes in the platform default charset, matching the new String(content)
                    // read in loadScriptFromFile.
                    getManager(CacheManager.class).saveCacheFile(CacheFolder.ScriptsCache,
                            type.getScriptFileName(service),
                            script.getBytes());
                } else {
                    throw new IOException("Bad Response code: " + fetchScript.getResponseCode());
                }
            }
        } catch (IOException e) {
            // Any IOException in the download, including a bad response code, falls back to the
            // cached file. That load's own failure is what propagates to resolveScript.
            logWarning("Error fetching '" + type + "' Script for social network: "
                    + service.getDisplayName(), e);
            // In case fetching failed, we load the cached script
            loadScriptFromFile(type, service);
        }
    }

    /**
     * Attempts to load the script from the cache file.
     * 
     * @param type
     *            the script type to load.
     * @param service
     *            social network to load the scraping script for.
     */
    private void loadScriptFromFile(final ScriptType type, final SocialService service)
            throws IOException {

        try {

            // The URL check is repeated, so a type without a URL gets the placeholder here instead
            // of reading a cache file that fetchServiceScript never writes for it.
            if (type.getScriptUrl(service) == null) {
                logWarning("No Script defined for " + service + " for script " + type);
                type.setScript(service, "MyPermissions.log(\"Not Implemented\");");
            } else {
                // Open the file.
                logInfo("+---+ Loading " + type + " Scritp for Social Network '"
                        + service.getKey() + "'...");
                // Reads the file that fetchServiceScript saved under the same
                // type.getScriptFileName(service) name.
                byte[] content = getManager(CacheManager.class).loadCacheableItem(
                        CacheFolder.ScriptsCache,
                        type.getScriptFileName(service));

                // Load the contents to String.
                String script = new String(content);

                type.setScript(service, script);

                logInfo("+---+ Loaded " + type + " Scritp for Social Network '"
                        + service.getKey() + "'.");
            }
        } catch (IOException e) {
            // The failure is logged and rethrown, so it passes through fetchServiceScript and
            // resolveScript and reaches the listener via executeScript.
            logWarning("No " + type + " Script for social network: "
                    + service.getDisplayName(), e);
            throw e;
        }
    }

    /**
     * @return
     *         Whether debug simulation is enabled.
     */
    public boolean isDebugSimulation() {
        // resolveScript reads this same delegator flag directly, so both the bridge and the type
        // scripts follow one debug setting.
        return managerDelegator.isDebugSimulation();
    }

    /*
     * Replacing JavaScript HTML special chars.
     */
    public static String replaceHtmlSpecialCharacter(final String data) {
        // Each replaceAll runs on the result of the one before and treats its first argument as a
        // regular expression. These patterns contain no special regex characters, so they match
        // literally. Because &amp; is handled first, "&amp;#039;" becomes "&#039;" and then "'". A
        // null data throws NullPointerException.
        return data.replaceAll("&amp;", "&").replaceAll("&#034;", "\"").replaceAll("&#038;", "&")
                .replaceAll("&#039;", "'").replaceAll("&#060;", "<")
                .replaceAll("&#062;", ">");
    }

    /**
     * @return
     *         The background handler reference.
     */
    public Handler getBackgroundhandler() {
        // Callers can post their own work onto this same background thread, in order with the
        // script executions and subject to the same start-up wait.
        return handler;
    }

    /**
     * Action about showing warning message for the server disconnectivity.
     */
    protected final ActivityStackAction NoConnectivityDialog 
    = new ActivityStackAction() {

        /**
         * The dialog.
         */
        private Dialog dialog;

        // One instance of this action is shared by every post from this manager, and it holds the
        // dialog field. While a dialog is open, later failures show nothing new.
        @Override
        public void execute(final BaseActivity activity) {
            // The dialog must be built and shown on the UI thread, and execute may be called from
            // another thread, so the work is posted with runOnUiThread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The null check keeps a second failure from stacking another dialog over one
                    // that is already open.
                    if (dialog == null) {

                        // Initializes the dialog
                        dialog = new Dialog(activity);
                        dialog.setTitle(R.string.Text__Oops);
                        dialog.setContentView(R.layout.dialog_server_connectivity_error_layout);

                        ((TextView) dialog.findViewById(R.id.DialogBody))
                                .setText(R.string.ErrorDialog__CannotConnectToService);

                        final Button retryButton = (Button) dialog
                                .findViewById(R.id.RetryActionButton);
                        // The button with id RetryActionButton is relabelled Close, and its click
                        // only dismisses the dialog.
                        retryButton.setText(R.string.Text__Close);

                        final Button environmentButton = (Button) dialog
                                .findViewById(R.id.ChangeEnvironment);

                        // Change server button is shown only in debug simulation.
                        if (ScriptExecutionManager.this.getApplication().getBL_Manager().isDebugSimulation()) {
                            // The environment button is made visible only in debug simulation;
                            // otherwise it keeps the visibility set by the layout.
                            environmentButton.setVisibility(View.VISIBLE);
                        }

                        retryButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                dialog.dismiss();
                                // The field is cleared after dismissing, so the next connectivity
                                // failure builds a new dialog.
                                dialog = null;
                            }
                        });

                        final ImageButton openWifiButton = (ImageButton) dialog
                                .findViewById(R.id.OpenWifiSettings);
                        openWifiButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                final Intent intent 
                                = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                // The activity is started from the application object rather than
                                // an Activity, and Android requires the new-task flag for that.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ScriptExecutionManager.this.application.startActivity(intent);

                                dialog.dismiss();
                                dialog = null;
                            }
                        });

                        dialog.setOnCancelListener(new OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        // show runs only on the branch that just built the dialog, so an existing
                        // dialog is never shown twice.
                        dialog.show();
                    }
                }
            });
        }
    };
}
