/*
 * Keeps only apps flagged as unused, in input order without sorting, and hides the secondary label
 * on each row. It also reports that notifications should be shown for this list.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter;

import android.view.View;

import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;

import java.util.ArrayList;
import java.util.List;

public class UnusedAppsFilter extends FragmentV3_AppsList.AppFilter {
    @Override
    public boolean showNotifications() {
        return true;
    }

    @Override
    public void renderFurther(SocialAppBean app, FragmentV3_AppsList.SocialAppRenderer renderer) {
        // Uses GONE rather than INVISIBLE, so the hidden label takes no space in the row layout.
        renderer.secondaryLabel.setVisibility(View.GONE);
    }

    @Override
    public ArrayList<SocialAppBean> filter(List<SocialAppBean> apps) {
        ArrayList<SocialAppBean> oldApps = new ArrayList<>();
        for (SocialAppBean app : apps) {
            if (app.isUnused()) {
                oldApps.add(app);
            }
        }
        return oldApps;
    }

}
