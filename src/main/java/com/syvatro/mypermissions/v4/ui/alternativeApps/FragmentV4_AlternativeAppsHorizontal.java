/*
 * Concrete alternative-apps list that uses the horizontal renderer layout. The two-argument
 * constructor stores the analytics origin and app id; the no-argument one sets no arguments.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import com.syvatro.core.R;

public class FragmentV4_AlternativeAppsHorizontal extends FragmentV4_AlternativeAppsBase
{

    public FragmentV4_AlternativeAppsHorizontal()
    {
        super(R.layout.v4_fragment__alternative_apps_horizontal, RendererV4_AlternativeAppHorizontal.class);
    }

    public FragmentV4_AlternativeAppsHorizontal(String analyticsOrigin, long appDBId)
    {
        super(R.layout.v4_fragment__alternative_apps_horizontal, RendererV4_AlternativeAppHorizontal.class, analyticsOrigin, appDBId);
    }
}
