/*
 * Shows a notification saying a social-service login has expired and, on tap, opens the dashboard
 * asking the user to log in to that service. Each SocialService gets a random id the first time it
 * is seen. The id is kept in a two-way map, so the same service reuses its notification slot and
 * getItemById can turn the id in a returned intent back into the service. The service key is also
 * written into the intent, so a click can still be handled when the map no longer holds the
 * service.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.socialService.SocialService;

import java.util.HashMap;

public class LoginExpiredNotification extends MyNotificationManager.NotificationTypeProcessor<SocialService> {

    public static final short NeverSignedToServicesId = getNotificationId("NeverSignedToServicesId");

    /**
     * Holds both directions in one map: service to Integer id, and Integer id to service. Lookup
     * by id works because getItemById's int is boxed to an Integer equal to the stored key.
     */
    private HashMap<Object, Object> dataMap = new HashMap<Object, Object>();

    public LoginExpiredNotification() {
        super(AppAlertNotificationAction_SWIPED, AppAlertNotificationAction_CLICKED);
    }

    @Override
    protected Notification createBasicNotification(SocialService service) {

        PendingIntent clickedPendingIntent = createBasePendingIntent(service, AppAlertNotificationAction_CLICKED);
        String ticker = application.getString(R.string.Notification__LoginExpired__Ticker);
        Notification notification = new Notification(R.drawable.icon_notification__ticker_gray, ticker, System.currentTimeMillis());
        RemoteViews notificationView = new RemoteViews(application.getPackageName(), R.layout.notification_social_alert_layout);
        // The same label feeds two views. The custom layout gets it rendered as HTML, while
        // setLatestEventInfo gets a plain copy with newlines turned into spaces and bold tags
        // removed; a label such as "Login to <b>X</b>\nexpired" becomes "Login to X expired".
        String loginNotificationLabel = application.getString(R.string.Notification__LoginExpired__Body, service.getDisplayName());
        notificationView.setTextViewText(R.id.AlertBodyTextView, Html.fromHtml(loginNotificationLabel));
        notification.tickerText = ticker;
        notification.setLatestEventInfo(application, notification.tickerText, loginNotificationLabel.replace("\n", " ").replaceAll("<b>|</b>", ""),
                clickedPendingIntent);
        notification.contentView = notificationView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Reports the shown view with the service key in the path, matching the clicked path sent
        // in processItemNotification.
        sendView("/V3/Notifications/Shown/LoginExpired/" + service.getKey());
        return notification;
    }

    @Override
    protected void addIntentSpecificData(SocialService instance, Intent baseIntent) {
        super.addIntentSpecificData(instance, baseIntent);
        // This key is read back in processItemNotification, and it is still there even when the
        // in-memory map is empty.
        baseIntent.putExtra("Service Key", instance.getKey());
    }

    @Override
    protected int getItemId(SocialService instance) {
        Integer id = (Integer) dataMap.get(instance);
        // The first request for a service draws a random positive number, and later requests
        // return the stored one. Reposting for that service therefore replaces its notification
        // instead of adding another.
        if (id == null) {
            id = BaseManager.getNextRandomPositiveShort();
            dataMap.put(instance, id);
            dataMap.put(id, instance);
        }
        return id;
    }

    @Override
    protected SocialService getItemById(int itemId) {
        return (SocialService) dataMap.get(itemId);
    }

    @Override
    protected void processItemNotification(SocialService item, String action, Intent intent) {
        // The event is dropped only when both the looked-up service and the intent's key are
        // missing. Otherwise the key from the intent drives the rest.
        if (item == null && intent.getStringExtra("Service Key") == null) {
            logError("Social Service is null");
        } else {
            String serviceKey = intent.getStringExtra("Service Key");
            if (action.equals(AppAlertNotificationAction_CLICKED)) {
                // The dashboard intent travels inside the splash intent as an extra, so the splash
                // screen opens first and then passes on the request to log in to this service.
                Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
                sendView("/V3/Notifications/Clicked/LoginExpired/" + serviceKey);
                Intent dashboardIntent = MyPermissionsApplication.composeNewDashboardScreen();
                dashboardIntent.putExtra("Login Needed To Service", serviceKey);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                splashScreenIntent.putExtra("DELEGATION_INTENT", dashboardIntent);
                application.startActivity(splashScreenIntent);
            }
        }
    }
}
