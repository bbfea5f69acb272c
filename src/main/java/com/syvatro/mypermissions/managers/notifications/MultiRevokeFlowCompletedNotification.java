/*
 * Posts a single notification saying a multi-revoke flow has finished, showing the result text. A
 * click sends analytics and opens the splash screen, and a swipe sends analytics only. The fixed
 * id from getItemId means each new result replaces the previous notification. Because getItemById
 * returns null, the handler relies only on the action.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.v3.ui.dialogs.MultiRevokeResults;

public class MultiRevokeFlowCompletedNotification extends MyNotificationManager.NotificationTypeProcessor<MultiRevokeResults> {

	public static final short MultiRevokeCompletedId = getNotificationId("MultiRevokeCompletedId");

	public MultiRevokeFlowCompletedNotification() {
		// Both actions must be listed for createBasePendingIntent to accept them.
		super(AppAlertNotificationAction_CLICKED, AppAlertNotificationAction_SWIPED);
		
	}

	@Override
	protected Notification createBasicNotification(MultiRevokeResults object) {
		// Passing null works here because getItemId ignores its argument and no extra intent data
		// is added.
		PendingIntent clickedPendingIntent = createBasePendingIntent(null, AppAlertNotificationAction_CLICKED);
		String ticker = application.getString(R.string.RevokeDialog__FlowCompletedTicker);
		Notification notification = new Notification(R.drawable.icon_notification__rate_us, ticker, System.currentTimeMillis());
		// Newlines become spaces and bold tags are dropped before HTML rendering, so the body
		// reads as a single line.
		String body = object.text.replace("\n", " ").replaceAll("<b>|</b>", "");
		Spanned label = Html.fromHtml(body);
		notification.setLatestEventInfo(application, ticker, label, clickedPendingIntent);
		RemoteViews notificationView = new RemoteViews(application.getPackageName(), R.layout.notification_layout__rate_application);
		notificationView.setImageViewResource(R.id.SocialAppImageView, R.drawable.icon_notification__rate_us);
		notificationView.setTextViewText(R.id.AlertBodyTextView, label);
		notification.tickerText = ticker;
		notification.setLatestEventInfo(application, notification.tickerText, body, clickedPendingIntent);
		notification.contentView = notificationView;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		sendView("/V3/Notifications/Shown/MultiRevokeCompleted");
		return notification;
	}

	@Override
	protected int getItemId(MultiRevokeResults instance) {
		return MultiRevokeCompletedId;
	}

	@Override
	protected MultiRevokeResults getItemById(int itemId) {
		return null;
	}

	@Override
	protected void processItemNotification(MultiRevokeResults item, String action, Intent intent) {
		// A click logs an event and a view, then opens the splash screen with KEEP_ACTIVITY_ALIVE
		// set to false. Any other action is counted as a swipe.
		if (action.equals(AppAlertNotificationAction_CLICKED)) {
			sendEvent("NOTIFICATION", "REVOKE_COMPLETED", "CLICKED", 1L);
			sendView("/V3/Notifications/Clicked/MultiRevokeCompleted");
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			splashScreenIntent.putExtra("KEEP_ACTIVITY_ALIVE", false);
			application.startActivity(splashScreenIntent);
		}else{
			sendEvent("NOTIFICATION", "REVOKE_COMPLETED", "SWIPED", 1L);
		}
	}

}
