/*
 * Selects apps that are neither trusted nor certified but are flagged as recently added, and
 * orders them newest install first. It also reports that notifications should be shown for this
 * list.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter;

import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentlyAddedFilter extends FragmentV3_AppsList.AppFilter {
    @Override
    public boolean showNotifications() {
        return true;
    }

    @Override
    public ArrayList<SocialAppBean> filter(List<SocialAppBean> apps) {
        ArrayList<SocialAppBean> alertsApps = new ArrayList<>();
        for (SocialAppBean app : apps) {
            if (   !app.isTrusted()
                    && !app.isCertified()
                    && app.isRecentlyAdded()
                ) {
                alertsApps.add(app);
            }
        }

        // Sorts in descending order of install timestamp. For timestamps 100 and 200, compare(100,
        // 200) returns 1, so the app installed at 200 comes first. Equal timestamps return 0 and
        // keep their input order, because Collections.sort is stable.
        Collections.sort(alertsApps, new Comparator<SocialAppBean>() {
            @Override
            public int compare(SocialAppBean lhs, SocialAppBean rhs) {
                return lhs.getInstalledTimestamp() < rhs.getInstalledTimestamp() ? 1
                        : (lhs.getInstalledTimestamp() > rhs.getInstalledTimestamp() ? -1 : 0);
            }
        });

        return alertsApps;
    }
}
