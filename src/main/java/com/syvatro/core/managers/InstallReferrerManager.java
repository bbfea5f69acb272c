/*
 * Keeps a list of install-referrer receiver classes and, when an install is reported, hands the
 * same context and intent to a new instance of each, in registration order. init creates the list,
 * so registering before init fails. A receiver that throws is logged by class name, and the
 * remaining receivers still run.
 */
package com.syvatro.core.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvatro.core.interfaces.InstallationReferred;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class InstallReferrerManager extends BaseManager implements InstallationReferred {

    private List<Class<? extends BroadcastReceiver>> installReferrers;

    @Override
    public void init() {
        this.installReferrers = new ArrayList<>();
    }

    /**
     * registers install Referrer class
     * 
     * @param className
     */
    public void registerInstallRefererrer(Class<? extends BroadcastReceiver> className) {
        // A class already registered is not added again.
        if (!installReferrers.contains(className))
            installReferrers.add(className);
    }

    /**
     * Loops all Receivers trigger them
     */
    @Override
    public void onInstallDetected(Context context, Intent intent) {
        for (Class<? extends BroadcastReceiver> receiver : installReferrers) {
            try {
                Tools.createNewInstance(receiver).onReceive(context, intent);
            } catch (Exception e) {
                sendCrashlyticsLog("installation referal failed:" + receiver.getSimpleName());
            }
        }

    }

}
