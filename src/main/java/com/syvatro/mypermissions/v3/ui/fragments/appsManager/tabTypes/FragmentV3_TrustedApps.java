/*
 * Sets up the trusted apps tab with the filter that keeps trusted or certified apps. It uses its
 * own title string, the name "Trusted" and the shared tab icon.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.TrustedAppsFilter;

public class FragmentV3_TrustedApps extends FragmentV3_AppsList {

    public FragmentV3_TrustedApps() {
        super();
        setFilter(TrustedAppsFilter.class);
        setTabHeaderLabelId(R.string.ViewPagerTitle__TrustedApps);
        setName("Trusted");
        setTabHeaderIconId(R.drawable.icon_tab__my_apps);
    }
}
