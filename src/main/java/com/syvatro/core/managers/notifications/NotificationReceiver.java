/*
 * Broadcast entry point for notification PendingIntents. Each received intent is handed to the
 * application's manager of the type given by the subclass constructor, which dispatches it to the
 * matching handler.
 */
package com.syvatro.core.managers.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseApplicationHelper;

public abstract class NotificationReceiver<ManagerType extends NotificationManager> extends BroadcastReceiver implements IntentKeys {

    private final Class<ManagerType> managerType;

    protected NotificationReceiver(Class<ManagerType> managerType) {
        this.managerType = managerType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = BaseApplicationHelper.getInstance()
                .getManager(managerType);

        manager.processNotification(intent);
    }
}
