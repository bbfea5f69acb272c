/*
 * A fragment with no behaviour of its own: it passes the core module's splash layout and the
 * splash screen's analytics name to BaseFragment.
 */
package com.syvatro.mypermissions.v4.ui.splash;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.AnalyticsConsts;

/**
 * The first screen in RootFrame while the activity starts; MP4BaseActivity drives the flow and
 * replaces it with the onboarding scan or the apps list.
 */
public class FragmentV4_SplashScreen extends BaseFragment {

    public FragmentV4_SplashScreen() {
        super(R.layout.v4_fragment__splash, AnalyticsConsts.AnalyticsV4_Screen_Splash);
    }
}
