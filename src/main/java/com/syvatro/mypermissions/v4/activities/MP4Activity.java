/*
 * Activity for the v4 screens that turns off the onboarding screen and holds helpers to finish
 * onboarding and to show a login error dialog. finishOnBoarding shows the apps list in the root
 * frame once the runtime manager reports a completed scan, and otherwise starts a device scan.
 */
package com.syvatro.mypermissions.v4.activities;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;

public class MP4Activity extends MP4BaseActivity {


    @Override
    protected boolean shouldShowOnboardingScreen() {
        return false;
    }

    private void finishOnBoarding() {
        if (getManager(V4_RuntimeManager.class).hasAndroidScanned()) {
            replaceFragment(new FragmentV4_AppsList(), R.id.RootFrame, false, AnimationType.FADE);
        } else {
            startScanDevice();
        }
    }

    private void showLoginErrorDialog(final int title, final int content) {
        // The path string goes to DialogBuilder as given. The dialog shows the title and body ids
        // passed in and is placed in the dialog frame.
        DialogBuilder builder = new DialogBuilder("/v4/Hikari/%s/Logout/Dialog");
        builder.setTitleId(title);
        builder.setBodyId(content);
        builder.setButtonOkId(R.string.V4_Text__RETRY);
        builder.setButtonCancelId(R.string.V4_Partner_Organic_ContactSupport_UC_ButtonTitle);
        builder.setDialogType(V4_DialogsIds.PartnerLoginErrorDialog);
        builder.show(getFragmentController(), R.id.DialogFrame);
    }

}
