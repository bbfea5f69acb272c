/*
 * Runs the first scan of the device's own apps during the tour. The scan runs on the background
 * handler supplied by ScriptExecutionManager. When it completes, the social apps cache is
 * refreshed on the UI thread, the dashboard opens and this activity finishes. A failed scan shows
 * a connectivity dialog that can retry the scan or, if cancelled, finish the activity. The back
 * button is held for the whole time this screen is shown.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.ui.views.Gauge;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.scanners.AndroidScanner;
import com.syvatro.mypermissions.v3.scanners.ServiceScanner;

public class FragmentV3_Tour_ScanNativeApps extends MyPermissionsFragment {

    private Gauge gauge;
    private View scanningLabels;
    private SocialAppsCache appsCache;

    public FragmentV3_Tour_ScanNativeApps() {
        super(R.layout.v3_fragment_layout__tour_scan_native_apps);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        appsCache = application.getManager(SocialAppsCache.class);

        scanningLabels = view.findViewById(R.id.ScanningResultLabels);

        gauge = (Gauge) view.findViewById(R.id.LoadingGauge);

        Handler bgHandler = application.getManager(ScriptExecutionManager.class).getBackgroundhandler();
        // Posting the scan to the background handler keeps it off the UI thread.
        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                scanNativeApps();
            }
        });
    }

    private void scanNativeApps() {
        AndroidScanner scanner = new AndroidScanner(application, servicesManager.getService("android"));
        scanner.setListener(new ServiceScanner.AppsScannerListener() {
            @Override
            public void onError(Exception appsScannerException) {
               // Each retry calls scanNativeApps again, which builds a new AndroidScanner and
               // listener; this code sets no limit on the number of retries.
               openServerConnectivityErrorDialog(
                       new Runnable() {
                           @Override
                           public void run() {
                               scanNativeApps();
                           }
                       }, new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               finishActivity();
                           }
                       });
            }

            @Override
            public void onCompleted() {
                // onCompleted may arrive on the scanning thread, so the cache refresh and the move
                // to the dashboard are posted to the UI handler in that order.
                getUI_Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        appsCache.refreshAppsCache();
                        setApplicationsCount();
                    }
                });

            }
        });
        scanner.scanService();
    }

    @Override
    public boolean onBackPressed() {
        // The method returns true after the toast in every case, so back never leaves this screen;
        // only completion or cancelling the error dialog finishes it.
        toastLong(R.string.Toast__WaitForScanToComplete);
        return true;
    }

    /**
     * Opens the dashboard and then finishes this activity; the method is synchronized, so
     * overlapping calls run one after the other.
     */
    protected synchronized void setApplicationsCount() {
        MyPermissionsApplication.openV3_DashboardScreen();
        finishActivity();
    }

}
