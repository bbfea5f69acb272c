/*
 * Turns push-message data into status-bar notifications and routes their clicks back to the GCM
 * content handler. createBasicNotification builds a custom-view notification. Its click
 * PendingIntent is made by the base class and carries the message type through
 * addIntentSpecificData. getItemId maps the same message type to a notification id, so a new
 * message of that type replaces the one already shown. When the broadcast returns,
 * processItemNotification ignores the item, which getItemById always makes null, and reads the
 * message type back from the intent.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.notifications.GCM_NotificationHandler;
import com.syvatro.mypermissions.managers.gcm.notifications.NotificationData;

public class GCM_NotificationProcessor extends MyNotificationManager.NotificationTypeProcessor<NotificationData>{

    /**
     * Extra key shared by addIntentSpecificData, which writes it, and processItemNotification,
     * which reads it. Clicks reach the handler only if both use this same key.
     */
    private static final String INTENT_KEY__MESSAGE_TYPE = "INTENT_KEY__MESSAGE_TYPE";
    /**
     * Fixed notification ids derived from a name string, so each id is the same on every run, and
     * a later notification with the same id replaces the one shown.
     */
    public static final short UnlockedServiceNotificationId = getNotificationId("UnlockedServiceNotificationId");	
    
    public static final short EmailConfirmedNotificationId = getNotificationId("EmailConfirmedNotificationId");
    public static final short PasswordResetNotificationId = getNotificationId("PasswordResetNotificationId");
    public static final short UpgradeToNewerVersion= getNotificationId("UpgradeToNewerVersion");

    public GCM_NotificationProcessor() {
        // Both actions must be listed here, otherwise createBasePendingIntent throws for them.
        super(AppAlertNotificationAction_SWIPED, AppAlertNotificationAction_CLICKED);
    }

    @Override
    protected void addIntentSpecificData(NotificationData content, Intent baseIntent) {
        int messageType = content.getMessageType();
        baseIntent.putExtra(INTENT_KEY__MESSAGE_TYPE, messageType);
    }

    @Override
    protected Notification createBasicNotification(NotificationData content) {
        // The icon type chooses the small status-bar icon, while the message type chooses the
        // image in the custom view. For example, icon type 3 and message type 0 give
        // notification_red_36x36 in the status bar and icon_notification__rate_us in the view.
        int tickerType = content.getIconType();
        int notificationType = content.getMessageType();
        String ticker = content.getTicker();
        String title = content.getTitle();
        // A missing ticker falls back to the title so the status bar still shows text.
        if(ticker == null)
            ticker = title;
        String body = content.getBody();
        PendingIntent clickedPendingIntent = createBasePendingIntent(content, AppAlertNotificationAction_CLICKED);
        RemoteViews notificationView = new RemoteViews(this.application.getPackageName(), R.layout.notification__gcm_message_layout);
        notificationView.setImageViewResource(R.id.MessageImageView, R.drawable.ic_launcher);
        Notification notification = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());
        notification.setLatestEventInfo(this.application, title, body, clickedPendingIntent);
        int tickerImageId;
        switch (tickerType) {
            case 2:
                tickerImageId = R.drawable.notification_36x36;
                break;
            case 3:
                tickerImageId = R.drawable.notification_red_36x36;
                break;
            case 1:
                tickerImageId = R.drawable.logo_130x130;
                break;
            // Any icon type other than 1, 2 or 3 uses the white icon.
            default:
                tickerImageId = R.drawable.notif_white;
                break;
        }
        int notificationIconId;
        switch (notificationType) {
            case 2:
                notificationIconId = R.drawable.notification_36x36;
                break;
            case 3:
                notificationIconId = R.drawable.notification_red_36x36;
                break;
            case 1:
                notificationIconId = R.drawable.logo_130x130;
                break;
            case 0:
                notificationIconId = R.drawable.icon_notification__rate_us;
                break;
            // Any message type outside 0 to 3 shows the app logo, the same as type 1.
            default:
                notificationIconId = R.drawable.logo_130x130;
                break;
        }
        notificationView.setImageViewResource(R.id.MessageImageView, notificationIconId);
        notification.icon = tickerImageId;
        // The title is wrapped in bold tags and the body is passed through Html.fromHtml, so
        // markup in either is rendered rather than shown as text.
        notificationView.setTextViewText(R.id.TitleTextView, Html.fromHtml("<b>" + title + "</b>"));
        notificationView.setTextViewText(R.id.BodyTextView, Html.fromHtml(body));
        notification.contentView = notificationView;
        notification.tickerText = ticker;
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    @Override
    protected int getItemId(NotificationData content) {
        short id;
        // Types 2 and 99 share the password-reset id, so one replaces the other in the status bar.
        // Every unlisted type gets -1, so all such messages share one slot as well.
        switch (content.getMessageType()) {
        case 1:
        	id = EmailConfirmedNotificationId;
        	break;
        case 2:
        	id = PasswordResetNotificationId;
        	break;
        case 99:
        	id = PasswordResetNotificationId;
        	break;
        case 0:
        	id = UnlockedServiceNotificationId;
        	break;
        default:
        	id = -1;
        }
        return id;
    }

    @Override
    protected NotificationData getItemById(int itemId) {
        // Items aren't kept, so processing always sees a null item and depends on the intent extra
        // instead.
        return null;
    }

    @Override
    protected void processItemNotification(NotificationData item, String action, Intent intent) {
        // -1 is the default when the extra is absent, which marks an intent not built by this
        // processor's addIntentSpecificData.
        int messageType = intent.getIntExtra(INTENT_KEY__MESSAGE_TYPE, -1);
        if(messageType != -1) {	// Is it our item?
            // Only clicks are acted on and swipes are ignored. The handler is looked up again on
            // each click rather than cached.
            if(action.equals(AppAlertNotificationAction_CLICKED)) {
                GCM_Manager gcmManager = MiniCyBuilder.getInstance().getManager(GCM_Manager.class);
				GCM_NotificationHandler contentHandler = gcmManager.getContentHandler(GCM_NotificationHandler.class);
				contentHandler.onNotificationClicked(messageType);
            }
        }
    }
}
