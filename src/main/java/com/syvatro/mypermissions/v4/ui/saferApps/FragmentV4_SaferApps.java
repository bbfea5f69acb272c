/*
 * Shows the uninstall safer app layout, with a null path and no added behavior.
 */
package com.syvatro.mypermissions.v4.ui.saferApps;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;

public class FragmentV4_SaferApps extends BaseFragment {

    public FragmentV4_SaferApps() {
        super(R.layout.v4_fragment__uninstall_safer_app, null);
    }
}
