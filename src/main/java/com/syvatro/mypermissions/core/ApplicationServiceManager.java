/*
 * Reports each lifecycle callback of a scanning service as an analytics screen view through
 * sendView. Only the connected callback is gated: it reports only while the boolean preference
 * built in init reads false, and then sets that preference. init must run before
 * onServiceConnected, because the preference field is assigned only there.
 */
package com.syvatro.mypermissions.core;

import android.text.format.DateUtils;

import com.syvatro.core.interfaces.ServiceLifecycleListener;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public class ApplicationServiceManager extends BaseManager implements ServiceLifecycleListener {
    PreferencesManager.BooleanPreference sentServiceConnected;

    @Override
    public void onServiceCreated() {
        sendView("/v4/AutoAction/ScanningServiceCreated");
    }

    @Override
    public void onServiceStarted() {
        sendView("/v4/AutoAction/ScanningServiceStarted");
    }

    @Override
    public void onServiceDestroyed() {
        sendView("/v4/AutoAction/ScanningServiceDestroyed");
    }

    @Override
    public void onServiceConnected() {
        // send the connected view only once while the 24h preference holds
        if (!sentServiceConnected.get()) {
            sentServiceConnected.set(true);
            sendView("/v4/AutoAction/ScanningServiceConnected");
        }
    }


    @Override
    public void onServiceDisconnected() {
        sendView("/v4/AutoAction/ScanningServiceDisconnected");
    }

    @Override
    protected void init() {
        // The duration argument works out to 24 * 3,600,000 = 86,400,000 milliseconds, and the
        // flag's default is false.
        sentServiceConnected = getManager(V4_PreferencesManager.class).new BooleanPreference("Key_sentServiceConnected", false, 24 * DateUtils.HOUR_IN_MILLIS, V4_PreferencesManager.PreferencesType.Default);
    }

}
