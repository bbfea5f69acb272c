/*
 * Answers whether the app is in the foreground by asking miniCy for an active activity; it keeps
 * no state of its own, and init does nothing.
 */
package com.syvatro.mypermissions.managers;

import com.syvatro.core.ui.BaseManager;

/**
 * Tells whether the application is in the foreground: an activity of it is resumed (BaseActivity
 * sets the foreground activity on resume and clears it on pause).
 */
public class ForegroundManager extends BaseManager {

    @Override
    protected void init() {
    }

    public boolean isAppInForeground() {
        return miniCy.hasActiveActivity();
    }
}
