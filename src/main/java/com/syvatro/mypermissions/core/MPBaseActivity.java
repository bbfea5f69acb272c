/*
 * Calls BaseActivity's onResume and adds no behavior of its own.
 */
package com.syvatro.mypermissions.core;

import com.syvatro.core.ui.BaseActivity;

public class MPBaseActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();


    }
}
