/*
 * Broadcast entry point for push messages: reads four string extras and logs each one. It shows
 * the debug dialog through GCM_Manager when the stored debugGCMFlag is set, then passes
 * messageType and content to GCM_Manager.processContent.
 */
package com.syvatro.mypermissions.managers.gcm;

import android.content.Context;
import android.content.Intent;

import com.syvatro.mypermissions.core.MyPermissionsReceiver;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public class GCM_Receiver extends MyPermissionsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String GCM = intent.getStringExtra("GCM");
        String data = intent.getStringExtra("data");
        String messageType = intent.getStringExtra("messageType");
        String content = intent.getStringExtra("content");

        logInfo("GCM: " + GCM);
        logInfo("data: " + data);
        logInfo("messageType: " + messageType);
        logInfo("content: " + content);

        GCM_Manager gcmManager = getManager(GCM_Manager.class);

        V4_PreferencesManager preferencesManager = getManager(V4_PreferencesManager.class);
        // The debug display runs in addition to normal processing, not instead of it.
        if (preferencesManager.debugGCMFlag.get()){
            gcmManager.processGCMDebug(intent);
        }

        gcmManager.processContent(messageType, content);
    }
}
