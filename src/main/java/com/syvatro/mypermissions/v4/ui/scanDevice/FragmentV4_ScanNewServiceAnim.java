/*
 * Runs the scan animation for a newly added service account, showing that service's icon.
 * newInstance stores the service type key and a user id as arguments. scan starts a background
 * thread that polls once a second until scanAccount hands in an account or cancel is called. It
 * then collects the icon URLs of the apps stored for that account and posts them, with the account
 * photo, to the listener on the UI handler; if the scan was cancelled, the fragment removes itself
 * instead. onScanFinished dismisses fragments back to the service picker and shows the app toolbar
 * again.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;

import java.util.ArrayList;
import java.util.List;

public class FragmentV4_ScanNewServiceAnim extends FragmentV4_ScanAnim implements ScanningDialogType {

    static public FragmentV4_ScanNewServiceAnim newInstance(ServiceType serviceType, String userId) {
        FragmentV4_ScanNewServiceAnim fragmentV4_scanApp = new FragmentV4_ScanNewServiceAnim();
        Bundle arguments = new Bundle();
        arguments.putString("Key_ServiceType", serviceType.getKey());
        arguments.putString("Key_UserId", userId);
        fragmentV4_scanApp.setArguments(arguments);
        return fragmentV4_scanApp;
    }

    private DB_Account account;
    /**
     * Both fields are set by callers of cancel and scanAccount and read by the polling thread
     * started in scan.
     */
    private boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void scanAccount(DB_Account account) {
        // Handing in an account ends the polling wait in scan.
        this.account = account;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // The key written by newInstance is resolved back to its ServiceType to pick the animation
        // icon.
        int icon = ServiceType.getServiceTypeByKey(getArguments().getString("Key_ServiceType")).getScanAnimIcon();
        ImageView service = (ImageView) view.findViewById(R.id.service);
        service.setImageResource(icon);
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

    @Override
    protected void onScanFinished() {
        getActivityFragmentController().dismissUpToFragmentByTag(FragmentV4_ServicePicker.class);
        baseActivity.findViewById(R.id.app_toolbar).setVisibility(View.VISIBLE);
    }


    @Override
    public void scan(final OnAppsScannedListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until an account is handed in or the scan is cancelled
                while (!cancelled && account == null) {
                    try {
                        // With one-second polling, an account or cancel can take up to about a
                        // second to be noticed; interruptions are ignored and the loop keeps
                        // waiting.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // If cancel was called, this branch is skipped even when an account has also been
                // handed in.
                if (!cancelled) {
                    final List<String> retVal = new ArrayList<String>();
                    for (DB_App app : getManager(V4_StorageManager.class).getAllAppBy(account)) {
                        try {
                            // An app whose icon lookup throws is skipped, so the list can be
                            // shorter than the app count or empty.
                            retVal.add(app.getIcon().getIconUrl());
                        } catch (Exception e) {

                        }
                    }
                    getUI_Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A failure to read the account photo is ignored, and the listener
                                // still receives the icon list.
                                setUserPhoto(account.getIcon().getIconUrl());
                            } catch (Exception e) {
                            }
                            listener.onAppsScanned(retVal);
                        }
                    });

                } else {
                    getUI_Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // On cancel the listener is never called, and the fragment removes
                            // itself on the UI thread.
                            getActivityFragmentController().removeFragment(FragmentV4_ScanNewServiceAnim.this);
                        }
                    });

                }
            }
        }).start();


    }
}
