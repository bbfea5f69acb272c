/*
 * Tracks how often two events happened, app detail opens and a feature view, each in its own
 * CountedEvent persisted through V4_PreferencesManager. init creates both counters, so it must run
 * before any other method; each event method increments and logs, and each count method logs and
 * returns the stored total.
 */
package com.syvatro.mypermissions.managers.eventCounter;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public class EventCounterManager extends BaseManager {

    private CountedEvent appDetailOpens;
    private CountedEvent expressVPNFeatureViewed;

    @Override
    protected void init() {
        V4_PreferencesManager preferencesManager = getManager(V4_PreferencesManager.class);

        // These IDs become preference keys, so renaming one starts that count over at 0.
        appDetailOpens              = new CountedEvent(preferencesManager, "appDetailOpens");
        expressVPNFeatureViewed     = new CountedEvent(preferencesManager, "expressVPNFeatureViewed");
    }

    public void appDetailsOpened(){
        appDetailOpens.view();
        logInfo("appDetailsOpened");
    }

    public int appDetailsOpenedCount(){
        logInfo("appDetailsOpenedCount:" + appDetailOpens.count());
        return appDetailOpens.count();
    }

    public void expressVPNFeatureViewed(){
        expressVPNFeatureViewed.view();
        logInfo("expressVPNFeatureViewed");
    }

    public int expressVPNFeatureCount(){
        logInfo("expressVPNFeatureCount:" + expressVPNFeatureViewed.count());
        return expressVPNFeatureViewed.count();
    }
}
