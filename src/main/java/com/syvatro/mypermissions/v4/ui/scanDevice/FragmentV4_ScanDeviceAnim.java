/*
 * Supplies the Android services scan that FragmentV4_ScanAnim animates. scan runs the scan through
 * ScriptManager, then collects the package names of the launcher activities, shuffles them and
 * hands them to the listener on the UI handler. onScanFinished sets the runtime filter to Android,
 * updates the protection level and dispatches OnDeviceScannedListener on the UI thread, with no
 * minimum delay. A scan error is only logged, so the listener is not called in that case.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class FragmentV4_ScanDeviceAnim extends FragmentV4_ScanAnim {
    static public FragmentV4_ScanDeviceAnim newInstance() {
        return new FragmentV4_ScanDeviceAnim();
    }


    @Override
    protected void onScanFinished() {
        getManager(V4_RuntimeManager.class).setFilterBy(ServiceType.Android);
        getManager(V4_RuntimeManager.class).updateProtectionLevel();

        postOnUI(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(FragmentV4_ScanDevice.OnDeviceScannedListener.class, new Processor<FragmentV4_ScanDevice.OnDeviceScannedListener>() {
                    @Override
                    public void process(FragmentV4_ScanDevice.OnDeviceScannedListener event) {
                        event.onDeviceScanCompleted();
                    }
                });
            }
        });

    }


    @Override
    protected void scan(final OnAppsScannedListener listener) {
        getManager(ScriptManager.class).scanServices(new BridgeListenerImpl() {

            @Override
            public void onAccountScanned(DB_Account account) {
                super.onAccountScanned(account);
                logInfo("Android first scan completed");
            }

            @Override
            public void onScanCompleted() {
                // The launcher query returns one ResolveInfo per launcher activity, so a package
                // with several launcher activities appears several times in pkgNames, because
                // nothing removes duplicates.
                Intent main = new Intent(Intent.ACTION_MAIN, null);
                main.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> launchables = getActivity().getPackageManager().queryIntentActivities(main, 0);
                final List<String> pkgNames = new ArrayList<>();
                ListIterator<ResolveInfo> iter = launchables.listIterator();
                while (iter.hasNext()) {
                    ResolveInfo ri = iter.next();
                    String pkgName = ri.activityInfo.packageName;
                    // Package names containing the literal substring checked here are left out of
                    // the list.
                    if (!pkgName.contains("mypermissions")) {
                        pkgNames.add(pkgName);
                    }
                }
                // Shuffling gives a different package order on each scan.
                Collections.shuffle(pkgNames);

                // The list goes to the listener through the UI handler, so onAppsScanned runs on
                // the UI thread.
                getUI_Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAppsScanned(pkgNames);
                    }
                });
            }

            // On error onAppsScanned is never called.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                logError("Android first scan error", e);
            }
        }, new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));


    }

}
