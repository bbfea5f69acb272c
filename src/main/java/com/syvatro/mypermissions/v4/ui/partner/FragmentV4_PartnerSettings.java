/*
 * Shows the partner account settings screen. It fills in the activation date and plan text read
 * from PartnerManager, and wires the customer support button to that manager's contact action.
 * While the screen is resumed, the navigation drawer is locked through a DrawerAPI event, and it
 * is unlocked again when the screen pauses.
 */
package com.syvatro.mypermissions.v4.ui.partner;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.utils.SafeOnClickListener;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_PartnerSettings extends MPBaseFragment {

    /**
     * Builds the fragment with an empty argument Bundle, so no values are passed in.
     */
    public static FragmentV4_PartnerSettings newInstance() {

        FragmentV4_PartnerSettings frag = new FragmentV4_PartnerSettings();

        Bundle args = new Bundle();

        frag.setArguments(args);

        return frag;
    }

    public FragmentV4_PartnerSettings() {
        // The last argument is null here, while the payment warning screen passes a path string in
        // that position.
        super(R.layout.v4_fragment__partner_settings, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_MyAccount, null);
    }

    @Override
    public void onResume() {
        // Locking runs after the base resume, and the matching unlock in onPause runs before the
        // base pause, so the lock covers exactly the resumed period.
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

        // A non-null activation date is written into the purchase_date text view. A null date
        // hides the purchaseDate view instead of leaving an empty label.
        String purchaseDate = getManager(PartnerManager.class).getActivationDate();
        if (purchaseDate != null)
            ((TextView) rootView.findViewById(R.id.purchase_date)).setText(purchaseDate);
        else rootView.findViewById(R.id.purchaseDate).setVisibility(View.GONE);
        // The plan text is written with no null check, unlike the date.
        String subscriptionPlan = getManager(PartnerManager.class).getPlanString();
        ((TextView) rootView.findViewById(R.id.subscriptionPlan)).setText(subscriptionPlan);

        // Each tap asks PartnerManager to start contact with support. Unlike the support screen,
        // this screen records no view path before doing so.
        rootView.findViewById(R.id.customer_support).setOnClickListener(new SafeOnClickListener() {
            @Override
            protected void handleClick(View v) {
                getManager(PartnerManager.class).performContactSupport();
            }
        });
    }

}
