/*
 * Template for the periodic account scans. execute checks the run gate, asks the subclass for
 * accounts, and either finishes at once or hands them to executeImpl. executeImpl starts the app
 * service and passes the accounts to ScriptManager together with bridgeListener. The scan then
 * finishes asynchronously through bridgeListener, which reports the end to the optional listener
 * and the scheduler, stops the app service and calls the onScanCompleted hook. Subclasses choose
 * the accounts and may wrap executeImpl or react in onScanCompleted.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListener;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.taskManager.MP4BaseTask;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;

public abstract class BaseScanTask extends MP4BaseTask {
    /**
     * Equals 5 * 60 * 1000 = 300000, the period every subclass starts with; OnlineBaseScanTask
     * replaces it at run time.
     */
    public static final int        DefaultScanInterval = 5 * 60*1000;
    
    /**
     * Set only from the constructors: false for the Android and online scans, true for the debug
     * scan.
     */
    final boolean userInteractionSupported;
    /**
     * Optional and may be null, so each use is guarded. It is told that a run ended before the
     * scheduler is told.
     */
    private final TaskSchedulerManager.ITaskEventListener listener;

    public BaseScanTask(boolean userInteractionSupported, TaskSchedulerManager.ITaskEventListener listener) {
        super(DefaultScanInterval);

        this.userInteractionSupported = userInteractionSupported;
        this.listener = listener;
    }
    
    public BaseScanTask(boolean userInteractionSupported) {
        this(userInteractionSupported, null);
    }

    protected abstract DB_Account[] getServicesToScan();
    
    @Override
    public final void execute() {

        Log.logNoticeableEvent("Pre-running Task "+ getClass().getSimpleName());
        
		if (! shouldAllowTaskToRun()){
			getManager(TaskSchedulerManager.class).onTaskCanceled(this);
			return;
		}

        DB_Account[] accounts = getServicesToScan();
        // With no accounts it tells the scheduler and the listener the run ended, and returns
        // without starting the app service.
        if (accounts.length == 0) {
            logInfo("Not Accounts to scan!!!");
            if (listener != null)
                listener.onTaskEnded(this);
            getManager(TaskSchedulerManager.class).onTaskEnded(this);
            onScanCompleted();
            return;
        }

		executeImpl(accounts);
	}

    /**
     * The app service is started before the scan is handed to ScriptManager. The matching stop
     * happens in bridgeListener.onScanCompleted.
     */
    protected void executeImpl(DB_Account[] accounts) {
        BaseApplicationHelper.getInstance().startAppService();

        Log.logNoticeableEvent("Running Task "+ getClass().getSimpleName());
        ScriptManager scriptManager =getManager(ScriptManager.class);
        scriptManager.scanServices(bridgeListener, accounts);
    }

    /**
     * Callback passed with every scan. It is created per task instance, so its calls refer to this
     * task through BaseScanTask.this.
     */
    BridgeListener bridgeListener = new BridgeListenerImpl() {
        @Override
        public void onLoginRequested(final ScriptManager.LoginParams loginParams) {
            super.onLoginRequested(loginParams);
            // Declared final so the anonymous Processor below can capture it. The account is found
            // from the user id and service key of the login request.
            final DB_Account account = getManager(V4_StorageManager.class).getAccount(loginParams.userId, loginParams.serviceKey);
            
            getManager(V4_NotificationManager.class).notifyLoginExpired(account);
            
            // Every registered AccountLoginExpiredListener receives the same account, after the
            // notification has been posted.
            getManager(TaskSchedulerManager.class).dispatchEvent(AccountLoginExpiredListener.class, new Processor<AccountLoginExpiredListener>() {
                @Override
                public void process(AccountLoginExpiredListener processor) {
                    processor.onAccountLoginExpired(account);
                }
            });
        }

        @Override
        public void onScanCompleted() {
            if (listener != null)
                listener.onTaskEnded(BaseScanTask.this);

            getManager(TaskSchedulerManager.class).onTaskEnded(BaseScanTask.this);

            // Stops the service in low-power mode when isBatteryAboveLevel(15) is false. This is
            // the same threshold OnlineBaseScanTask uses to skip background scans.
            boolean lowPower = !isBatteryAboveLevel(15);
            BaseApplicationHelper.getInstance().stopAppService(lowPower);

            // The qualified call runs the task's hook, not this listener's own onScanCompleted,
            // which would call itself.
            BaseScanTask.this.onScanCompleted();
        }
    };

    /**
     * Empty hook that runs after every completed scan and after an empty account list, but not
     * after a cancelled run.
     */
    protected void onScanCompleted(){

    }
}
