/*
 * Scan task that covers every logged-in account whatever its service, with user interaction
 * support on. It can carry an ITaskEventListener so a caller learns when the run ends, including
 * the immediate end when no account qualifies.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class DebugBaseScanTask extends BaseScanTask {

    public DebugBaseScanTask() {
        super(true);
    }

    public DebugBaseScanTask(TaskSchedulerManager.ITaskEventListener listener) {
        super(true, listener);
    }

    @Override
    protected DB_Account[] getServicesToScan() {
        DB_AccountQueryBuilder accountQueryBuilder = new DB_AccountQueryBuilder();
        accountQueryBuilder.setIsLoggedIn(true);
        return getManager(V4_StorageManager.class).getAccounts(accountQueryBuilder);
    }
}
