/*
 * Periodically offers installed APK files for upload and streams them to a server when the device
 * conditions allow it. execute first checks shouldAllowTaskToRun, sets the interval and schedules
 * itself again. It then checks the preconditions (Android 4.1 or later, the offer state or a debug
 * build, user opt-in, at least one stored account, a battery threshold that depends on charging,
 * and an active non-roaming Wi-Fi network), starts the app service and asks ScriptManager to make
 * offers through bridgeListener. The listener's sendApkRequest callback uploads one package file,
 * checks the conditions again every five minutes while the upload runs, reports the outcome to
 * analytics and reschedules the task. Its other callbacks stop the service or switch the offer
 * state off.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.analytics.HitBuilders;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpHeader;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListener;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.taskManager.MP4BaseTask;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.io.IOException;
import java.io.InputStream;

public class ApkCrowdSourcingTask extends MP4BaseTask {

    /**
     * 1000 * 60 * 15 = 900,000 ms, which is 15 minutes between offers.
     */
    public static final int DefaultOfferInterval = 1000 * 60 * 15;

    public ApkCrowdSourcingTask() {
            super(DefaultOfferInterval);
    }

    /**
     * These callbacks are invoked by ScriptManager.offerApks, which execute starts.
     */
    private final BridgeListener bridgeListener = new BridgeListenerImpl() {
        @Override
        public void sendApkRequest(final String key, final HttpRequest request) {
            // Stays -1 if the upload ends before the size is read, and that value goes into the
            // completion event.
            long apkFileSize = -1;
            InputStream is = null;
            final Handler heartBeatHandler = getManager(ThreadsManager.class).getDefaultHandler("HeartBeat");

            final Runnable heartBeatAction = new Runnable() {
                @Override
                public void run() {
                    // A null result means every condition still holds, so the check is posted
                    // again in 5 minutes (300,000 ms); any failure reason disconnects the request,
                    // which aborts the upload.
                    final String checkForFailure = checkForFailure();
                    if (null == checkForFailure) {
                        heartBeatHandler.postDelayed(this, 1000 * 60 * 5);
                    } else {
                        request.disconnect();
                    }
                }
            };

            try {
                // The conditions are checked again at upload time. An early return here exits
                // after only the finally block, so the cleanup and rescheduling below are skipped;
                // the heartbeat has not been posted yet at that point.
                if (!checkPreconditions())
                    return;

                final V4_AndroidAppsManager pm = getManager(V4_AndroidAppsManager.class);
                apkFileSize = pm.getPackageFileSize(key);
                if (-1 == apkFileSize)
                    return;

                is = pm.getPackageFileStream(key);
                if (null == is)
                    return;

                // The length header is set from the file size because the body is a stream.
                request.addHeader(new HttpHeader("Content-Length", Long.toString(apkFileSize)));
                request.setBody(is);

                // The heartbeat starts only once the request is ready, just before the blocking
                // upload.
                heartBeatHandler.postDelayed(heartBeatAction, 1000 * 60 * 5);

                final HttpManager httpManager = getManager(HttpManager.class);
                // Blocks until the upload ends, whether it completes, fails or is disconnected by
                // the heartbeat.
                httpManager.executeRequestSync(request);

                sendCompletionEvent(apkFileSize, true, request);
                logInfo("Apk crowd sourcing completed");

            } catch (Throwable t) {
                // Any Throwable, including the one caused by a heartbeat disconnect, is reported
                // as a failure.
                sendCompletionEvent(apkFileSize, false, request);
                logError("Apk crowd sourcing error: ", t);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // After an upload attempt the heartbeat is stopped and the task is cancelled and
            // re-added, which schedules the next offer.
            heartBeatHandler.removeCallbacks(heartBeatAction);
            getManager(TaskSchedulerManager.class).cancelTask(ApkCrowdSourcingTask.this);
            getManager(TaskSchedulerManager.class).addTask(ApkCrowdSourcingTask.this);

            // request a garbage collection shortly after the upload
            getManager(TaskSchedulerManager.class).postOnBackground(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                }
            }, 1000);
        }

        @Override
        public void apkCrowdsourcingOfferCompleted() {
           // Balances the startAppService call made in execute.
           BaseApplicationHelper.getInstance().stopAppService( false);
        }

        @Override
        public void noApkOffersAccepted() {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS - NO APKS TO OFFER...");
            // When nothing was accepted, the task is cancelled and the offer state is switched
            // off. Non-debug runs then fail checkPreconditions, and the finally block in execute
            // no longer re-adds the task.
            sendEvent("ApkCS", "NothingToOffer", "", 1);

            final TaskSchedulerManager taskSchedulerManager = getManager(TaskSchedulerManager.class);
            taskSchedulerManager.cancelTask(ApkCrowdSourcingTask.this);

            getManager(V4_PreferencesManager.class).apkCrowdSourcingState.set(false);
        }
    };

    /**
     * Reports the outcome with five metrics: seconds taken, uploaded fraction, uploaded KB, file
     * KB and KB per second. For example, 10,485,760 bytes uploaded out of 10,485,760 in 20,000 ms
     * gives 20, 1.0, 10240, 10240 and 512.
     */
    private void sendCompletionEvent(final long apkFileSize, final boolean succeeded, final HttpRequest request) {

        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
                .setCategory("ApkCS")
                .setLabel("ApkCS")
                .setAction(succeeded ? "Success" : "Failure")
                .setValue(1)
                .setCustomMetric(1, request.getTimeTook() / 1000)
                .setCustomMetric(2, (((float) request.getUploaded()) * 1) / ((float) apkFileSize))
                .setCustomMetric(3, request.getUploaded() / 1024)
                .setCustomMetric(4, apkFileSize / 1024)
                .setCustomMetric(5, request.getUploaded() / 1024 / (request.getTimeTook() / 1000f));

        if (!succeeded) {
            // On failure the current failure reason is attached; it is null if the conditions
            // still hold, for example after a network error.
            eb.setCustomDimension(1, checkForFailure());
        }

        getManager(AnalyticsManager.class).sendEvent(eb);
    }

    /**
     * Returns the first failing condition in this order: charger, battery level 50, then network.
     * It returns null when all of them hold. Because this check requires a charger, an upload that
     * started unplugged on a high battery is disconnected at the first heartbeat.
     */
    private String checkForFailure() {
        String ret_value = null;

        if (!isConnectedToCharger()) {
            ret_value = "Charger Disconnected";
        } else if (!isBatteryAboveLevel(50)) {
            ret_value = "Battery Bellow 30";
        } else {
            final Context applicationContext = getManager(ScriptManager.class).getApplication();
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (null == networkInfo) {
                ret_value = "No Network";
            } else {
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    ret_value = "Not Wifi";
                } else if (networkInfo.isRoaming()) {
                    ret_value = "Network Roaming";
                }
            }
        }

        return ret_value;
    }

    /**
     * Each failed check shows a debug toast and returns false; the checks run in order, so the
     * first failure decides the message.
     */
    private boolean checkPreconditions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Cannot check if network metered...");
            return false;
        }

        // Debug builds skip the offer-state check so that the flow can run without offers.
        if (!BaseApplicationHelper.getInstance().isDebug()) {
            if (!getManager(V4_PreferencesManager.class).apkCrowdSourcingState.get()) {
                BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Has nothing to offer...");
                return false;
            }
        }

        if (!getManager(V4_PreferencesManager.class).apkCrowdSourcingOptIn.get()) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - User not opt in...");
            return false;
        }

        // Requires at least one stored account; an empty query result cancels the offer.
        if (0 == getManager(V4_StorageManager.class).getAccounts(new DB_AccountQueryBuilder()).length) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Never scanned Android...");
            return false;
        }

        // The battery threshold depends on charging. For example, a device at 45% passes the
        // level-30 check when plugged in but fails the level-80 check when unplugged.
        if (isConnectedToCharger()) {
            if (!isBatteryAboveLevel(30)) {
                BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Battery is bellow 30%...");
                return false;
            }
        } else {
            if (!isBatteryAboveLevel(80)) {
                BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Battery is bellow 80%...");
                return false;
            }
        }

        final Context applicationContext = getManager(ScriptManager.class).getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (null == networkInfo) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Not active network...");
            return false;
        }

        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Not in Wifi...");
            return false;
        }

        if (networkInfo.isRoaming()) {
            BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Wifi is roaming...");
            return false;
        }

        return true;
    }

    private boolean isConnectedToCharger() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing to updates; a null result counts as not charging.
        final Intent intent = application.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (null == intent)
            return false;

        int plugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Wireless charging is recognised only on API 17 and later.
        return plugStatus == BatteryManager.BATTERY_PLUGGED_AC ||
                plugStatus == BatteryManager.BATTERY_PLUGGED_USB ||
                (Build.VERSION.SDK_INT >= 17 && plugStatus == BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    @Override
    public final void execute() {
        try {
            if (!shouldAllowTaskToRun()) {
                BaseApplicationHelper.getInstance().toastDebug("ApkCS(Cancelled) - Task not allowed to run...");
                return;
            }

            // Debug builds offer every 10 minutes (600,000 ms); other builds use the 15-minute
            // default.
            if (BaseApplicationHelper.getInstance().isDebug())
                setExecutionInterval(1000 * 60 * 10);
            else
                setExecutionInterval(DefaultOfferInterval);

            // The task is scheduled again before the preconditions run, so a failed check still
            // leaves the next run queued.
            getManager(TaskSchedulerManager.class).addTask(ApkCrowdSourcingTask.this);

            if (!checkPreconditions()) {
                getManager(TaskSchedulerManager.class).onTaskCanceled(ApkCrowdSourcingTask.this);
                return;
            }

            // The app service is started before the offers and is stopped later by
            // apkCrowdsourcingOfferCompleted.
            BaseApplicationHelper.getInstance().startAppService();
            getManager(ScriptManager.class).offerApks(bridgeListener);
        }
        finally {
            // The offer state is read after the run, so noApkOffersAccepted, having switched it
            // off, also prevents this re-add.
            if (getManager(V4_PreferencesManager.class).apkCrowdSourcingState.get()) {
                getManager(TaskSchedulerManager.class).cancelTask(ApkCrowdSourcingTask.this);
                getManager(TaskSchedulerManager.class).addTask(ApkCrowdSourcingTask.this);
            }
        }
    }
}
