/*
 * Contract for a scanning screen: it takes scanned accounts, starts or cancels a scan, and
 * supplies its fragment for display.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;

public interface ScanningDialogType
{
   void scanAccount(DB_Account account);

   void scan(FragmentV4_ScanAnim.OnAppsScannedListener listener);

   void cancel();

   BaseFragment getFragment();
}
