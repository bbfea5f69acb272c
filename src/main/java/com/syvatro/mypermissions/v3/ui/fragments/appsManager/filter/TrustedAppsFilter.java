/*
 * Selects apps that are trusted or certified and sorts them newest install first. It then
 * customises each row's secondary label to show either a certified badge or when the app was
 * trusted. The row label is the only part of the rendering this filter changes.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter;

import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.StringerHelper;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrustedAppsFilter extends FragmentV3_AppsList.AppFilter {
    @Override
    public ArrayList<SocialAppBean> filter(List<SocialAppBean> apps) {
        ArrayList<SocialAppBean> trustedApps = new ArrayList<>();
        for (SocialAppBean app : apps) {
            if (
                    app.isTrusted()
                            || app.isCertified()
                ){
                trustedApps.add(app);
            }
        }

        // Uses the same descending order as the recently added list: a larger install timestamp
        // sorts earlier, and equal timestamps keep their input order.
        Collections.sort(trustedApps, new Comparator<SocialAppBean>() {
            @Override
            public int compare(SocialAppBean lhs, SocialAppBean rhs) {
                return lhs.getInstalledTimestamp() < rhs.getInstalledTimestamp() ? 1
                        : (lhs.getInstalledTimestamp() > rhs.getInstalledTimestamp() ? -1 : 0);
            }
        });

        return trustedApps;
    }

    @Override
    public void renderFurther(SocialAppBean app, FragmentV3_AppsList.SocialAppRenderer renderer) {
        renderer.secondaryLabel.setVisibility(View.VISIBLE);
        // Certified takes precedence when an app is both certified and trusted, because this
        // branch is tested first and the trusted text is never reached.
        if (app.isCertified()) {
            renderer.secondaryLabel.setTextColor(application.getResources().getColor(R.color.V3_DarkGreen));
            renderer.secondaryLabel.setText(R.string.Text__MyPermissionsCertified);
        } else {
            renderer.secondaryLabel.setTextColor(application.getResources().getColor(R.color.TextGray));
            // Builds the text from the Action__Trusted string and the app's trusted timestamp,
            // then resolves it against the application context. The label is shown in gray rather
            // than green.
            renderer.secondaryLabel.setText(StringerHelper.getStringer(R.string.Action__Trusted, app.getTrustedTimestamp()).toString(application));
        }
    }
}
