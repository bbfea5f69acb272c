/*
 * Shared base for the V4 system notification handlers, which assembles a
 * NotificationCompat.Builder step by step. setupDefaultViewNotification sets the icon, colour,
 * ticker, title and expandable body. The add methods attach the trust and more-info buttons and
 * the click and delete intents, each tied to an action string from NotificationActions and to the
 * caller's bundle. setupDefaultNotification runs these in a fixed order, while subclasses either
 * call it or pick single steps before posting themselves.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.core.ui.BaseManager;

public abstract class HandlerV4_SystemNotification extends HandlerV4_BaseHandler implements NotificationActions {

    protected HandlerV4_SystemNotification(NotificationManager manager, V4_Notifications notificationType) {
        super(manager, notificationType);
    }

    /*
    PROTECTED INTERFACE
     */
    protected void setupDefaultViewNotification(NotificationCompat.Builder builder, String ticker, String title, String body) {
        builder.setSmallIcon(R.mipmap.v4_notification_shield_white);
        builder.setColor(getResources().getColor(R.color.V4_BG_Green_Notification));
        builder.setTicker(ticker);

        // A null title or body is skipped, leaving the builder without it.
        if (null != title) {
            builder.setContentTitle(title);
        }

        // The body is shown only through BigTextStyle, and no plain content text is set.
        if (null != body) builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }

    protected void addTrustActionButton(int notificationId, NotificationCompat.Builder builder, Bundle savedData) {
        // Each button intent gets a fresh random positive short besides the notification id and
        // the action.
        final PendingIntent trustIntent = createBasePendingIntent(notificationId, savedData, Action_Trust, BaseManager.getNextRandomPositiveShort());
        builder.addAction(R.drawable.v4_ic_general__trust, getString(R.string.V4_Text__TRUST), trustIntent);
    }

    protected void addMoreInfoActionButton(int notificationId, NotificationCompat.Builder builder, Bundle savedData) {

        final PendingIntent moreInfoIntent = createBasePendingIntent(notificationId, savedData, Action_MoreInfo, BaseManager.getNextRandomPositiveShort());
        builder.addAction(R.drawable.v4_ic_notification_more_info, getString(R.string.V4_Text__MOREINFO), moreInfoIntent);
    }

    protected void addClickNotificationListener(int notificationId, NotificationCompat.Builder builder, Bundle savedData) {
        final PendingIntent intent = createBasePendingIntent(notificationId, savedData, Action_Click, BaseManager.getNextRandomPositiveShort());
        builder.setContentIntent(intent);
    }

    protected void addDeleteNotificationListener(int notificationId, NotificationCompat.Builder builder, Bundle savedData) {
        // Unlike the other intents, the delete intent gets no random value and is built through
        // createDeleteIntent.
        builder.setDeleteIntent(createDeleteIntent(notificationId, savedData, Action_NotificationCancelled));
    }

    protected void setupDefaultNotification(int notificationId, NotificationCompat.Builder builder, Bundle savedData, String ticker, String body, boolean addTrustButton, boolean addMoreInfoButton) {

        // forward this onto the full version
        setupDefaultNotification(notificationId, builder, savedData, ticker, ticker, body, addTrustButton, addMoreInfoButton);
    }

    protected void setupDefaultNotification(int notificationId, NotificationCompat.Builder builder, Bundle savedData, String ticker, String title, String body, boolean addTrustButton, boolean addMoreInfoButton) {

        setupDefaultViewNotification(builder, ticker, title, body);

        // Buttons appear in the order they are added, so trust, when wanted, comes before more
        // info.
        if (addTrustButton) addTrustActionButton(notificationId, builder, savedData);

        if (addMoreInfoButton) addMoreInfoActionButton(notificationId, builder, savedData);

        addClickNotificationListener(notificationId, builder, savedData);

        addDeleteNotificationListener(notificationId, builder, savedData);

    }

    /**
     * By default every action is ignored; handlers that react to clicks or cancels override this.
     */
    @Override
    protected void processItemNotification(int notificationId, String action, Bundle savedData) {
        // do nothing
    }

}
