/*
 * Shows a notification asking the user to rate the application and reacts to tapping or dismissing
 * it. It carries no data, so null is passed wherever an item is expected. There are two builders:
 * createBasicNotification uses the standard helper, and createInteractableNotification assembles
 * the fields by hand and also sets a delete intent, so a swipe reaches processItemNotification.
 * Both use the same layout, icon and body from getLabel. A click sends analytics, opens the rate
 * dialog and records in preferences that the prompt was shown; any other action only sends a swipe
 * event.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;

public class RateUsNotification extends MyNotificationManager.NotificationTypeProcessor<Void> {
	public static final String ExtraKey_NotificationType = "ExtraKey_NotificationType";
	public static final short RateUsNotificationId = getNotificationId("RateUsNotificationId");

	public RateUsNotification() {
		super("AppAlertNotificationAction - Clicked", "AppAlertNotificationAction - Swiped");
	}

	@Override
	protected Notification createBasicNotification(Void object) {
		// The notification has no data item, so null is passed as the item for the pending intent.
		PendingIntent launchIntent = createBasePendingIntent(null, "AppAlertNotificationAction - Clicked");

		Notification basicNotification = new Notification(R.drawable.icon_notification__rate_us,
				application.getString(R.string.Notification__RateUs__Ticker),
				System.currentTimeMillis());
		// The standard content is filled first, and the custom layout assigned below then replaces
		// it as the content view.
		basicNotification.setLatestEventInfo(application, application.getString(R.string.Notification__RateUs__Ticker),
				application.getString(R.string.Notification__RateUs__Body), launchIntent);

		RemoteViews remoteView = new RemoteViews(application.getPackageName(),
				R.layout.notification_layout__rate_application);

		
		remoteView.setImageViewResource(R.id.SocialAppImageView, R.drawable.icon_notification__rate_us);
		remoteView.setTextViewText(R.id.AlertBodyTextView, getLabel());
		basicNotification.tickerText = application.getString(R.string.Notification__RateUs__Ticker);

		basicNotification.contentView = remoteView;
		basicNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		return basicNotification;
	}

	@Override
	protected Notification createInteractableNotification(Void item) {
		PendingIntent launchIntent = createBasePendingIntent(null, "AppAlertNotificationAction - Clicked");
		// The second pending intent becomes the delete intent, so swiping the notification away
		// also reaches processItemNotification.
		PendingIntent cancellationIntent = createBasePendingIntent(null, "AppAlertNotificationAction - Swiped");

		Notification interactableNotification = new Notification();

		Spanned notificationBodyHtml = getLabel();

		RemoteViews remoteView = new RemoteViews(application.getPackageName(),
				R.layout.notification_layout__rate_application);
		remoteView.setTextViewText(R.id.AlertBodyTextView, notificationBodyHtml);
		remoteView.setImageViewResource(R.id.SocialAppImageView, R.drawable.icon_notification__rate_us);

		// Every field is set by hand, since the empty constructor leaves icon, time, ticker and
		// intents unset.
		interactableNotification.icon = R.drawable.icon_notification__rate_us;
		interactableNotification.contentIntent = launchIntent;
		interactableNotification.deleteIntent = cancellationIntent;
		interactableNotification.when = System.currentTimeMillis();
		interactableNotification.tickerText = application.getString(R.string.Notification__RateUs__Ticker);
		interactableNotification.contentView = remoteView;
		interactableNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		return interactableNotification;
	}

	private Spanned getLabel() {
		Spanned notificationBodyHtml = //
		Html.fromHtml(application.getString(R.string.Notification__RateUs__Body)//
				.replace("\n", "<br>"));
		return notificationBodyHtml;
	}

	@Override
	protected void onNotificationPosted(Void item) {
		// After the base class work, a view is sent each time the prompt is posted.
		super.onNotificationPosted(item);
		sendView("/Notifications/Rate");
	}
	
	// //////////////
	// Data Util Methods
	// /////////////
	
	
	@Override
	protected int getItemId(Void item) {
		// Every Void item maps to this one fixed id.
		return RateUsNotificationId;
	}
	
	@Override
	protected Void getItemById(int id) {
		return null;
	}
	
	@Override
	protected void processItemNotification(Void item, String action, Intent intent) {
		// A click opens the rate dialog and marks the prompt as shown, while any other action only
		// logs a swipe event.
		if (action.equals("AppAlertNotificationAction - Clicked")) {
			sendEvent("NOTIFICATION", "RATE", "CLICKED", 1L);
			sendView("/Notifications/Rate/Clicked");
			getManager(FeedbackManager.class).openRateDialog();
			getManager(MyPreferencesManager.class).rateUsNotificationShown();
		} else {
			sendEvent("NOTIFICATION", "RATE", "SWIPED", 1L);
		}
	}

}
