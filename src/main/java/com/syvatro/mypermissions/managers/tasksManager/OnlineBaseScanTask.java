/*
 * Scan over the accounts of the services the current application type supports. Before each scan
 * it recomputes its period from the notification and recommendation policies and re-registers with
 * the scheduler. It then requires accounts, enough battery or a foreground app, and a reachable
 * network. After a completed scan it posts any pending notifications and re-adds itself with the
 * scheduler.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.ForegroundManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class OnlineBaseScanTask extends BaseScanTask{
    /**
     * Threshold passed to isBatteryAboveLevel; below it, a scan runs only while the app is in the
     * foreground.
     */
    private static final int MinBatteryLevel = 15;

    public OnlineBaseScanTask() {
        super(false);
    }

    public OnlineBaseScanTask(TaskSchedulerManager.ITaskEventListener listener) {
        super(false, listener);
    }

    @Override
    protected DB_Account[] getServicesToScan() {

        DB_AccountQueryBuilder accountQueryBuilder = new DB_AccountQueryBuilder();
        // Copies the supported services into an ArrayList and back into a ServiceType[] for
        // setServices.
        accountQueryBuilder.setServices(Tools.toArray(new ArrayList<ServiceType>(Arrays.asList(ApplicationType.getType().getSupportedServices())), ServiceType.class));
        return getManager(V4_StorageManager.class).getAccounts(accountQueryBuilder);
    }

    @Override
    protected void executeImpl( DB_Account[] accounts) {
        boolean isDebug = BaseApplicationHelper.getInstance().isDebug();

        V4_PreferencesManager prefs = getManager(V4_PreferencesManager.class);
        NotificationPolicy notificationsPolicy = prefs.notificationsPolicy.get();
        NotificationPolicy recommendationPolicy = prefs.recommendationPolicy.get();

        // The shorter of the two policy intervals wins: intervals of 60 and 30 give 30, so the
        // scan runs as often as the more demanding policy needs. isDebug lets each policy return
        // its debug interval.
        long minScanInterval = Math.min(notificationsPolicy.getScanInterval(isDebug), recommendationPolicy.getScanInterval(isDebug));
        setExecutionInterval(minScanInterval);
        // Registers the updated interval before the preconditions are checked.
        getManager(TaskSchedulerManager.class).addTask(this);

        if (!checkPreconditions(accounts)){
            logDebug("TaskCancelled -  checkRunningPreconditions");
            getManager(TaskSchedulerManager.class).onTaskCanceled(OnlineBaseScanTask.this);
            return;
        }
        super.executeImpl(accounts);
    }

    @Override
    protected void onScanCompleted(){
        getManager(V4_NotificationManager.class).postNotificationsIfNeeded();
        // Cancel and then add, in that order, re-registers this task with the scheduler after each
        // completed scan.
        getManager(TaskSchedulerManager.class).cancelTask(this);
        getManager(TaskSchedulerManager.class).addTask(this);
    }

    private boolean checkPreconditions( DB_Account[] services){
        // Repeats the empty check in execute, which has already returned on zero accounts.
        if (services.length == 0) {
            logWarning("ABORT BG SCAN... NO SIGNED IN SERVICES");
            return false;
        }

        // Both conditions must hold to abort, so low battery alone does not stop a scan while the
        // app is in the foreground.
        if (!isBatteryAboveLevel(MinBatteryLevel) && !getManager(ForegroundManager.class).isAppInForeground()) {
            logWarning("ABORT BG SCAN... NOT ENOUGH BATTERY");
            return false;
        }

        if (!hasConnectivity()){
            logWarning("ABORT BG SCAN... NO CONNECTIVITY");
            return false;
        }

        return true;
    }

    /**
     * Probes the network by opening a TCP connection to a fixed host on port 80; the Socket
     * constructor blocks until it connects or fails. Any exception, such as a failed lookup or a
     * refused connection, gives false. The socket is closed in finally whether or not the
     * connection succeeded.
     */
    private boolean hasConnectivity() {
        Socket socket = null;
        try {
            socket = new Socket("google.com", 80);
        } catch (Exception e) {
            logError("Ignoring...", e);
            return false;
        }finally {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                logWarning("Ignoring...", e);
            }
        }
        // Reached only when the socket was created, that is, when the connection succeeded.
        return true;
    }
}
