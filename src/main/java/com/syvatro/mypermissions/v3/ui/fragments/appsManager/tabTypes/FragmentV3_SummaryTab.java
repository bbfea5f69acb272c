/*
 * Sets up the summary apps-list tab, which lists apps that are neither trusted nor certified. It
 * uses the all-apps title string, the name "Summary" and the shared tab icon.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.SummaryFilter;

public class FragmentV3_SummaryTab extends FragmentV3_AppsList {

    public FragmentV3_SummaryTab() {
        super();
        setFilter(SummaryFilter.class);
        setTabHeaderLabelId(R.string.ViewPagerTitle__AllApps);
        setName("Summary");
        setTabHeaderIconId(R.drawable.icon_tab__my_apps);
    }
}
