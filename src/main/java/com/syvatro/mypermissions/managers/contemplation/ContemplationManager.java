/*
 * Manager with empty initialization and an empty onAppStarted hook.
 */
package com.syvatro.mypermissions.managers.contemplation;

import com.syvatro.core.ui.BaseManager;

public class ContemplationManager extends BaseManager {
    @Override
    protected void init() {

    }

    public void onAppStarted() {
    }

}
