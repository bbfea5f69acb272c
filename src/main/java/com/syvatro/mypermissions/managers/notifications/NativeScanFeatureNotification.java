/*
 * Posts one fixed notification promoting the native scan feature and opens the splash screen when
 * it is tapped. Its data type is Void, so the instance passed in is always null. The id is
 * constant and getItemById returns null, so click handling depends only on the action.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;

public class NativeScanFeatureNotification extends MyNotificationManager.NotificationTypeProcessor<Void>{

	public static final short NativeScanNotificationId = getNotificationId("NativeScanNotificationId");
	
	public NativeScanFeatureNotification() {
		// Both actions are declared so that createBasePendingIntent accepts the click action.
		super(AppAlertNotificationAction_SWIPED, AppAlertNotificationAction_CLICKED);
	}

	@Override
	protected Notification createBasicNotification(Void service) {
		
		PendingIntent clickedPendingIntent = createBasePendingIntent(service, AppAlertNotificationAction_CLICKED);
		Notification notification = new Notification(R.drawable.icon_notification__ticker_gray, "Some text", System.currentTimeMillis());
		RemoteViews notificationView = new RemoteViews(application.getPackageName(), R.layout.notification_social_alert_layout);
		// The same body string is used as HTML in the custom view and as the ticker and expanded
		// text.
		String notificationLabel = application.getString(R.string.Notification__NativeScanFeature__Body);
		notificationView.setTextViewText(R.id.AlertBodyTextView, Html.fromHtml(notificationLabel));
		notification.tickerText = notificationLabel;
		notification.setLatestEventInfo(application, "Title", notificationLabel, clickedPendingIntent);
		notification.contentView = notificationView;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		sendView("/V3/Notifications/Shown/NativeScan");
		return notification;

	}

	/**
	 * Adds nothing beyond the base class's extras.
	 */
	@Override
	protected void addIntentSpecificData(Void instance, Intent baseIntent) {
		super.addIntentSpecificData(instance, baseIntent);
	}

	@Override
	protected int getItemId(Void instance) {
		// The id is constant, so posting again replaces the notification already shown.
		return NativeScanNotificationId;
	}

	@Override
	protected Void getItemById(int itemId) {
		return null;
	}

	@Override
	protected void processItemNotification(Void item, String action, Intent intent) {
		// Only clicks do anything: they log the view and open the splash screen, while swipes are
		// ignored.
		if (action.equals(AppAlertNotificationAction_CLICKED)) {
			sendView("/V3/Notifications/Clicked/NativeScan");
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			application.startActivity(splashScreenIntent);
		}
	}
}
