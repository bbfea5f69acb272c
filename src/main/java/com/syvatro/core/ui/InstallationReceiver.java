/*
 * On each broadcast, after the base receiver's handling, passes the context and intent to each
 * InstallationReferred listener that dispatchEvent reaches, through onInstallDetected.
 */
package com.syvatro.core.ui;

import android.content.Context;
import android.content.Intent;

import com.syvatro.core.interfaces.InstallationReferred;
import com.syvatro.core.interfaces.Processor;

public class InstallationReceiver extends BaseReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);

        dispatchEvent(InstallationReferred.class, new Processor<InstallationReferred>() {
            @Override
            public void process(InstallationReferred filterable) {
                filterable.onInstallDetected(context, intent);
            }
        });
    }

}
