/*
 * Scan task limited to accounts stored under the Android service type, with user interaction
 * support off. Its query result goes to BaseScanTask.execute, which ends the run at once if the
 * result is empty.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class AndroidBaseScanTask extends BaseScanTask {

    public AndroidBaseScanTask() {
        super(false);
    }

    @Override
    protected DB_Account[] getServicesToScan() {

        DB_AccountQueryBuilder accountQueryBuilder = new DB_AccountQueryBuilder().setServices(ServiceType.Android);
        return getManager(V4_StorageManager.class).getAccounts(accountQueryBuilder);
    }
}
