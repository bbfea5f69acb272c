/*
 * Posts the weekly digest reminder and opens the weekly digest screen when it is tapped. The body
 * shows the bold title and the body text in a smaller font, and plain-text copies fill the
 * standard content. getItemId gives the Void item a random positive short id the first time and
 * then reuses it through dataMap. A click launches the splash screen with the digest screen
 * carried as its delegation intent.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;

import java.util.HashMap;

public class WeeklyDigestNotification extends MyNotificationManager.NotificationTypeProcessor<Void> {
	public final static short WeeklyDigestNotificationId = getNotificationId("WeeklyDigestNotificationId");
	/**
	 * Maps each item to its generated id and each id back to its item; with Void items the only
	 * key is null.
	 */
	private HashMap<Object, Object> dataMap = new HashMap<Object, Object>();

	public WeeklyDigestNotification() {
		super("AppAlertNotificationAction - Swiped", "AppAlertNotificationAction - Clicked");
	}

	@Override
	protected Notification createBasicNotification(Void nothing) {
		PendingIntent launchIntent = createBasePendingIntent(nothing, "AppAlertNotificationAction - Clicked");
		String ticker = application.getString(R.string.Notification__WeeklyDigest__Ticker);
		Notification basicNotification = new Notification(R.drawable.icon_notification__ticker_green, ticker,
				System.currentTimeMillis());
		RemoteViews remoteView = new RemoteViews(application.getPackageName(),
				R.layout.notification_social_alert_layout);
		String notificationTitle = application.getString(R.string.Notification__WeeklyDigest__Title);
		String notificationBody = application.getString(R.string.Notification__WeeklyDigest__Body);
		
		// The custom body shows the title in bold, a line break, then the body text.
		remoteView.setTextViewText(R.id.AlertBodyTextView, //
				Html.fromHtml("<b>" + notificationTitle + "</b>" + //
						"<br>" + notificationBody));
		// Set to 8sp, which setTextSize scales with the current display metrics, so the body text
		// fits the title and body together.
		float sp = 8;
		remoteView.setFloat(R.id.AlertBodyTextView, "setTextSize", sp);
		

		basicNotification.tickerText = ticker;
		String contentTitle = notificationTitle;
		// The standard content text is plain, so newlines become spaces and bold tags are removed.
		String contentText = notificationBody.replace("\n"," ").replaceAll("<b>|</b>", "");

		basicNotification.setLatestEventInfo(application, //
				contentTitle, //
				contentText, launchIntent);

		basicNotification.contentView = remoteView;
		basicNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The "shown" view is sent while the notification is being built.
		sendView("/V3/Notifications/Shown/WeeklyDigest");
		
		return basicNotification;
	}

	@Override
	protected int getItemId(Void item) {
		Integer id = (Integer) dataMap.get(item);
		// HashMap accepts a null key, so the first call stores one random id, such as 1234, under
		// null and later calls return that same 1234.
		if (id == null) {
			id = (int) BaseManager.getNextRandomPositiveShort();

			dataMap.put(item, id);
			dataMap.put(id, item);
		}
		return id;
	}

	@Override
	protected Void getItemById(int id) {
		return null;
	}

	@Override
	protected void processItemNotification(Void object, String action, Intent intent) {
		// Only clicks open the digest, and other actions are ignored.
		if (action.equals("AppAlertNotificationAction - Clicked")) {
			// Send user to the Weekly digest screen:
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			sendView("/V3/Notifications/Clicked/WeeklyDigest");
			Intent weeklyDigestIntent = MyPermissionsApplication.composeWeeklyDigestScreen();
			// The splash screen receives the weekly digest intent in DELEGATION_INTENT.
			splashScreenIntent.putExtra("DELEGATION_INTENT", weeklyDigestIntent);
			application.startActivity(splashScreenIntent);
		} 
		
	}

}
