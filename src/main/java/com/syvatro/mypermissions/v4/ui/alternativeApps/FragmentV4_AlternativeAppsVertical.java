/*
 * Concrete alternative-apps list that uses the vertical renderer layout. The two-argument
 * constructor stores the analytics origin and app id; the no-argument one sets no arguments.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import com.syvatro.core.R;

public class FragmentV4_AlternativeAppsVertical extends FragmentV4_AlternativeAppsBase
{
    public FragmentV4_AlternativeAppsVertical()
    {
        super(R.layout.v4_fragment__alternative_apps_vertical, RendererV4_AlternativeAppVertical.class);
    }

    public FragmentV4_AlternativeAppsVertical(String analyticsOrigin, long appDBId)
    {
        super(R.layout.v4_fragment__alternative_apps_vertical, RendererV4_AlternativeAppVertical.class, analyticsOrigin, appDBId);
    }
}
