/*
 * Blocking screen that forces an app update. It locks the drawer, swallows every back press and
 * sends the user to the store page for this app's own package. There is no way out of the screen
 * except through the store.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_UpgradeMandatory extends BaseFragment implements View.OnClickListener {

    public FragmentV4_UpgradeMandatory() {
        super(R.layout.v4_fragment__upgrade_mandatory, "/V4/UpgradeMandatory");
    }

    @Override
    protected void onViewCreated(View parent) {
        super.onViewCreated(parent);

        // Forces the whole window root to measure and draw again once the view is ready.
        parent.getRootView().requestLayout();
        parent.getRootView().invalidate();

        parent.findViewById(R.id.UpgradeButton).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI api) {
                api.lockDrawer();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        sendView("/V4/UpgradeMandatory/UpgradeButtonClicked");
        getManager(UtilsManager.class).openApplicationInPlayStore(getActivity(), getApplicationContext().getPackageName());
    }

    @Override
    protected boolean onBackPressed() {
        // Always true, so back is reported as handled and never leaves this screen.
        return true;
    }
}
