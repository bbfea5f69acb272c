/*
 * Sets up the unused apps tab with the filter that keeps apps flagged as unused. It uses the
 * older-apps title string, the name "Unused" and the shared tab icon.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.UnusedAppsFilter;

public class FragmentV3_UnusedApps extends FragmentV3_AppsList {

    public FragmentV3_UnusedApps() {
        super();
        setFilter(UnusedAppsFilter.class);
        setTabHeaderLabelId(R.string.ViewPagerTitle__OlderApps);
        setName("Unused");
        setTabHeaderIconId(R.drawable.icon_tab__my_apps);
    }
}
