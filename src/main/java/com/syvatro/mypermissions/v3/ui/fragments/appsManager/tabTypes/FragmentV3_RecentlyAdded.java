/*
 * Sets up the apps-list tab for recently added apps. The constructor supplies the filter as a
 * class, the tab title string, the internal name "Recently" and the tab icon shared by the other
 * tabs.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.RecentlyAddedFilter;

public class FragmentV3_RecentlyAdded extends FragmentV3_AppsList {

    public FragmentV3_RecentlyAdded() {
        super();
        setFilter(RecentlyAddedFilter.class);
        setTabHeaderLabelId(R.string.ViewPagerTitle__NewerApps);
        setName("Recently");
        setTabHeaderIconId(R.drawable.icon_tab__my_apps);
    }
}
