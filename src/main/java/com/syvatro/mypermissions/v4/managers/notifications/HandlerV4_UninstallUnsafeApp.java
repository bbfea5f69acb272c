/*
 * Nothing is posted despite the notification handler base: it starts MP4NotificationActivity
 * straight away with the db ids of the safe and risky apps and the UnsafePluralApp type ordinal,
 * so there are no notification actions to process.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.mypermissions.v4.activities.MP4NotificationActivity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class HandlerV4_UninstallUnsafeApp extends NotificationManager.BaseNotificationHandler implements IntentKeys {

    //CONSTRUCTOR
    public HandlerV4_UninstallUnsafeApp(NotificationManager notificationManager) {super(notificationManager);}

    @Override
    protected void processItemNotification(int notificationId, String action, Bundle savedData) {}

    public void postNotification(DB_App safeApp, DB_App riskApp) {


        final Intent intent = new Intent(getApplication(), MP4NotificationActivity.class);
        // This flag is required when an activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Key_AppDBId", safeApp.getDbId());
        intent.putExtra("Key_RiskAppDbId", riskApp.getDbId());
        intent.putExtra("Key_NotificationType", V4_Notifications.UnsafePluralApp.ordinal());
        getApplication().startActivity(intent);
    }
}
