/*
 * Shows the partner support screen, whose one customer support button records a view path and then
 * asks PartnerManager to contact support. The navigation drawer is locked through a DrawerAPI
 * event while the screen is resumed, and it is unlocked when the screen pauses.
 */
package com.syvatro.mypermissions.v4.ui.partner;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.utils.SafeOnClickListener;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_PartnerSupport extends MPBaseFragment {

    public static FragmentV4_PartnerSupport newInstance() {

        FragmentV4_PartnerSupport frag = new FragmentV4_PartnerSupport();

        Bundle args = new Bundle();

        frag.setArguments(args);

        return frag;
    }

    public FragmentV4_PartnerSupport() {
        // Uses the same My Account title and back menu as the settings screen, but with its own
        // layout.
        super(R.layout.v4_fragment__partner_support, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_MyAccount, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.lockDrawer();
            }
        });
    }

    @Override
    public void onPause() {
        // The unlock is dispatched before the base pause, mirroring the lock that is sent after
        // the base resume.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.unlockDrawer();
            }
        });
        super.onPause();
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);

        rootView.findViewById(R.id.customer_support).setOnClickListener(new SafeOnClickListener() {
            @Override
            protected void handleClick(View v) {
                // The view is recorded before the contact action runs, so it is logged even if
                // that action throws.
                sendView("/v4/Hikari/MyAccount/Support");
                getManager(PartnerManager.class).performContactSupport();
            }
        });
    }

}
