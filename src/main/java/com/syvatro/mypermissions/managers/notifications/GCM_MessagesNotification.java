/*
 * Turns a GCM_Message into a system notification with a custom RemoteViews layout and handles
 * clicks on it. The message type is stored as an intent extra by addIntentSpecificData and read
 * back in processItemNotification. There, a click opens the splash screen and reports the type to
 * GCM_Manager. The content's icon type picks the small ticker icon and its notification type picks
 * the large image. getItemId maps message types 0, 1 and 2 to three fixed ids, so a new message of
 * the same type reuses the same id.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.syvatro.core.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.GCM_Message;

@SuppressWarnings("ConstantConditions")
public class GCM_MessagesNotification extends MyNotificationManager.NotificationTypeProcessor<GCM_Message>
{
	/**
	 * Extra key shared by addIntentSpecificData, which writes the message type, and
	 * processItemNotification, which reads it back from the returned intent.
	 */
	private static final String INTENT_KEY__MESSAGE_TYPE = "INTENT_KEY__MESSAGE_TYPE";
	/**
	 * Each id is set once when the class initialises, so it stays the same for every message of
	 * its type while the process lives.
	 */
	public static final int UnlockedServiceNotificationId = BaseManager.getNextRandomPositiveShort();
	public static final int EmailConfirmedNotificationId = BaseManager.getNextRandomPositiveShort();
	public static final int PasswordResetNotificationId = BaseManager.getNextRandomPositiveShort();

	public GCM_MessagesNotification()
	{
		// Swipe and click action names; the click name must match the string used in
		// createBasicNotification and compared in processItemNotification.
		super("AppAlertNotificationAction - Swiped", "AppAlertNotificationAction - Clicked");
	}


	@Override
	protected void addIntentSpecificData(GCM_Message message, Intent baseIntent)
	{
		GCM_Message.GCM_Content content = message.getContent();
		int msgType = content.getType();
		baseIntent.putExtra(INTENT_KEY__MESSAGE_TYPE, msgType);
	}


	@Override
	protected android.app.Notification createBasicNotification(GCM_Message alert)
	{
		//notification icon according to notification type
		GCM_Message.GCM_Content content = alert.getContent();
		int tickerImageType = content.getIconType();
		int notificationImageType = content.getNotificationType();

		String ticker = content.getTicker();
		String title = content.getTitle();
		// A message without its own ticker shows its title as the ticker.
		ticker = ticker == null ? title : ticker;
		String body = content.getBody();


		PendingIntent clickedPendingIntent = createBasePendingIntent(alert, "AppAlertNotificationAction - Clicked");

		RemoteViews notificationView = new RemoteViews(application.getPackageName(), R.layout.notification__gcm_message_layout);
		notificationView.setImageViewResource(R.id.MessageImageView, R.drawable.ic_launcher);

		// setLatestEventInfo is what attaches clickedPendingIntent as the content intent; its
		// texts are not shown, because contentView is replaced below with the custom layout.
		Notification notification = new Notification(R.drawable.ic_launcher, "Some text", System.currentTimeMillis());
		notification.setLatestEventInfo(application, "Title", "Body", clickedPendingIntent);

		//ticker image
		int tickerRes = R.drawable.notif_white;
		// Unlisted values keep the notif_white default; for example type 2 gives
		// notification_36x36.
		switch (tickerImageType)
		{
			case 0:
			{
				tickerRes = R.drawable.notif_white;
				break;
			}
			case 2:
			{
				tickerRes = R.drawable.notification_36x36;
				break;
			}
			case 1:
			{
				tickerRes = R.drawable.logo_130x130;
				break;
			}
			case 3:
			{
				tickerRes = R.drawable.notification_red_36x36;
				break;
			}
		}


		//notification image
		int notificationRes = R.drawable.logo_130x130;
		// Unlisted values keep the logo_130x130 default; type 0 gives the rate-us icon.
		switch (notificationImageType)
		{
			case 0:
			{
				notificationRes = R.drawable.icon_notification__rate_us;
				break;
			}
			case 2:
			{
				notificationRes = R.drawable.notification_36x36;
				break;
			}
			case 3:
			{
				notificationRes = R.drawable.notification_red_36x36;
				break;
			}
			case 1:
			{
				notificationRes = R.drawable.logo_130x130;
				break;
			}
		}

		//set the images and texts
		notificationView.setImageViewResource(R.id.MessageImageView, notificationRes);
		notification.icon = tickerRes;
		// Title and body are parsed as HTML, so markup inside the message content is rendered; the
		// title is also wrapped in bold tags.
		notificationView.setTextViewText(R.id.TitleTextView, Html.fromHtml("<b>" + title + "</b>"));
		notificationView.setTextViewText(R.id.BodyTextView, Html.fromHtml(body));
		notification.contentView = notificationView;

		notification.tickerText = ticker;

		// Auto-cancel removes the notification once the user clicks it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}


	@Override
	protected int getItemId(GCM_Message instance)
	{
		GCM_Message.GCM_Content content = instance.getContent();
		int msgType = content.getType();
		// Any type other than 0, 1 or 2 returns -1.
		int res = -1;
		switch (msgType)
		{
			case 0:
			{
				return UnlockedServiceNotificationId;
			}
			case 1:
			{
				return EmailConfirmedNotificationId;
			}
			case 2:
			{
				return PasswordResetNotificationId;
			}
		}
		return res;
	}

	@Override
	protected GCM_Message getItemById(int itemId)
	{
		return null;
	}


	@Override
	protected void processItemNotification(GCM_Message alert, String action, Intent intent)
	{
		// A missing extra reads as -1, and such intents are ignored; a swipe action also does
		// nothing here.
		int msgType = intent.getIntExtra(INTENT_KEY__MESSAGE_TYPE, -1);
		if (msgType != -1)
		{
			if (action.equals("AppAlertNotificationAction - Clicked"))
			{
				// The splash intent carries KEEP_ACTIVITY_ALIVE as false and starts before
				// GCM_Manager hears of the click.
				Intent intentString = MyPermissionsApplication.composeSplashScreenIntent();
				intentString.putExtra("KEEP_ACTIVITY_ALIVE", false);
				application.startActivity(intentString);
				GCM_Manager manager = MiniCyBuilder.getInstance().getManager(GCM_Manager.class);
				manager.onNotificationClicked(msgType);
				MyPermissionsApplication.openSplashScreen();
			}
		}
	}
}
