/*
 * Defines a callback that receives the account whose login expired.
 */
package com.syvatro.mypermissions.v4.ui.servicePicker;

import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;

public interface AccountLoginExpiredListener
{

    void onAccountLoginExpired(DB_Account account);

}
