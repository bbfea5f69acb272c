/*
 * Extends the base side menu so that taps on My Account and Support open partner fragments in
 * RootFrame; it adds no rows of its own. The tapped node is read from the adapter's renderer at
 * that position. My Account is handled here only when PartnerManager reports a partner. Every
 * other case falls through to the base class.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.v4.ui.partner.FragmentV4_PartnerSettings;
import com.syvatro.mypermissions.v4.ui.partner.FragmentV4_PartnerSupport;

import java.util.List;

public class FragmentV4_SideMenu extends FragmentV4_BaseSideMenu {

    /**
     * Adds no rows beyond those the base class builds.
     */
    @Override
    protected void addToPopulateMenuItems(List<BaseMenuNode> menuItems){
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View rootView, int position) {

        GenericRecylerAdapter genericRecylerAdapter = (GenericRecylerAdapter) adapter;
        // Reads the tapped node from the adapter's renderer at that position, not from a local
        // list.
        BaseMenuNode menuNode = (BaseMenuNode) genericRecylerAdapter.getRenderer(position).item;

        switch (menuNode.getId()) {
            case MENU_ITEM_NODE_MY_ACCOUNT:
                PartnerManager partnerApi = getManager(PartnerManager.class);
                // For a non-partner, the switch breaks out and the base class handles the tap.
                if (partnerApi.isPartner()) {
                    sendView("/v4/PM/MyAccount");
                    sendView("/v4/PM/Menu/MyAccount");
                    getManager(AnalyticsManager.class).sendEvent("/v4/PM/Menu/MyAccount", new AnalyticsManager.PropertyMap());
                    getActivityFragmentController().replaceFragment(FragmentV4_PartnerSettings.newInstance(), R.id.RootFrame, true, null);
                    // Returning here keeps super.onItemClicked from handling the same tap.
                    return;
                }
                break;
            case MENU_ITEM_NODE_Support:
                sendView("/v4/Hikari/Support");
                sendView("/v4/Hikari/Menu/Support");
                getActivityFragmentController().replaceFragment(FragmentV4_PartnerSupport.newInstance(), R.id.RootFrame, true, null);
                // Support is always handled here and never reaches the base class.
                return;
        }
        super.onItemClicked(adapter, rootView, position);
    }

}
