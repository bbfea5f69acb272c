/*
 * Introduces the native app scan during the tour. When the view is created it records that the
 * native-scan notification was shown and disposes of that notification. A tap on the scan button
 * opens the scanning screen, marks the "android" service as logged in and finishes this activity.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NativeScanFeatureNotification;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;

public class FragmentV3_Tour_PreScanNativeApps extends MyPermissionsFragment implements View.OnClickListener {
    private View scanNativeApps;

    public FragmentV3_Tour_PreScanNativeApps() {
        super(R.layout.v3_fragment_layout__tour_pre_scan_native_apps);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        application.getManager(MyPreferencesManager.class).newNativeScanNotificationShown();
        NativeScanFeatureNotification notificationProcessor = application.getManager(MyNotificationManager.class).getNotificationProcessor(NativeScanFeatureNotification.class);
        // Unlike the GCM processor, this one is given null instead of a message.
        notificationProcessor.disposeNotification(null);

        scanNativeApps = view.findViewById(R.id.ScanMyAndroidButton);
        scanNativeApps.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The scanning screen is opened before the service is marked and this activity finishes,
        // so the tour continues in the new screen.
        MyPermissionsApplication.openV3_Tour_AndroidApps_Scanning_Screen();
        SocialNetworksManager manager = application.getManager(SocialNetworksManager.class);
        SocialService androidService = manager.getService("android");
        manager.loggedIntoService(androidService );
        finishActivity();
    }

}
