/*
 * Builds and handles the notification that tells the user an existing app's permission groups
 * changed. PermissionsDelta carries the app and the names of the changed groups into
 * createBasicNotification. That method picks a generic body for several groups or a body naming
 * the group's filter label for one. addIntentSpecificData stores the app id, and
 * processItemNotification uses it on click to find the app records and open the apps manager,
 * going to the app details when exactly one record matches. Every delta returns the same
 * notification id.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

/**
 * Notifies the user about updates inside the permission groups of an
 * existing application. Updates can be permission removed from the app, new
 * permission added to the app or different operation type added to one of the
 * permissions.
 */
public class PermissionsUpdateNotification extends MyNotificationManager.NotificationTypeProcessor<PermissionsUpdateNotification.PermissionsDelta> {
	public final static short PermissionsUpdatedNotificationId = getNotificationId("PermissionsUpdatedNotificationId");
	private static final String IntentKey_AppId = "AppId";

	/**
	 * Immutable pair of the updated app and the group names whose permissions changed; the group
	 * names are looked up in SocialAppsCache.PermissionsGroups.
	 */
	public static final class PermissionsDelta {
		private final SocialAppBean app;
		private final String[] groupDeltas;

		public PermissionsDelta(SocialAppBean app, String[] groupDeltas) {
			this.app = app;
			this.groupDeltas = groupDeltas;
		}
	}

	public PermissionsUpdateNotification() {
		super("AppAlertNotificationAction - Swiped", "AppAlertNotificationAction - Clicked");
	}

	@Override
	protected Notification createBasicNotification(PermissionsDelta delta) {
		PendingIntent launchIntent = createBasePendingIntent(delta, "AppAlertNotificationAction - Clicked");

		// The placeholder ticker text passed here is overwritten by the real ticker a few lines
		// below.
		Notification basicNotification = new Notification(R.drawable.icon_notification__ticker_gray, "Some text",
				System.currentTimeMillis());

		RemoteViews remoteView = new RemoteViews(application.getPackageName(),
				R.layout.notification_social_alert_layout);
		
		String notificationLabel;
		// Several changed groups get one generic sentence, while a single group is named by its
		// filter label in lower case inside the body text.
		if (delta.groupDeltas.length > 1) {
			notificationLabel = application.getString(R.string.Notification__PermissionUpdate__BodyX, delta.app.getAppName());
		} else {
			int filterLabelId = SocialAppsCache.PermissionsGroups.getGroups(delta.groupDeltas[0]).filterLabelId;
			String filterLc = application.getString(filterLabelId).toLowerCase();
			notificationLabel = application.getString(R.string.Notification__PermissionUpdate__Body1, delta.app.getAppName(), filterLc);
		}
		basicNotification.tickerText = application.getString(R.string.Notification__PermissionUpdate__Ticker, delta.app.getAppName());
		// The plain-text content drops the bold tags used in the HTML body, and the custom layout
		// then replaces this content view.
		basicNotification.setLatestEventInfo(application, basicNotification.tickerText, notificationLabel.replaceAll("<b>|</b>", ""), launchIntent);
		basicNotification.contentView = remoteView;
		
		remoteView.setTextViewText(R.id.AlertBodyTextView, Html.fromHtml(notificationLabel));
		basicNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		return basicNotification;
	}


	@Override
	protected int getItemId(PermissionsDelta item) {
		return PermissionsUpdatedNotificationId;
	}
	
	@Override
	protected void addIntentSpecificData(PermissionsDelta delta,
			Intent baseIntent) {
		// The app id is stored as a string and later used to look up the app records when the
		// notification is clicked.
		baseIntent.putExtra(IntentKey_AppId, "" + delta.app.getAppId());
		super.addIntentSpecificData(delta, baseIntent);
	}

	@Override
	protected void processItemNotification(PermissionsDelta item, String action, Intent intent) {
		// Only clicks are handled, and a swipe leaves everything unchanged.
		if (action.equals("AppAlertNotificationAction - Clicked")) {
			getManager(SocialAppsCache.class).refreshAppsCache(null); //TODO maybe init to post to ui..
			String appId = intent.getStringExtra(IntentKey_AppId);
			SocialAppBean[] apps =   getManager(DB_Manager.class).getSocialAppAlertDB_Handler().getSocialAppByAppId(appId);
			Intent appsManagerIntent = MyPermissionsApplication.composeV3_AppsManagerScreenIntent("PermissionsUpdate", 1);
			// Exactly one matching record allows a deep link into its details and a per-app
			// analytics view; zero or several fall back to the apps manager list with a
			// "MultipleApps" view.
			if (apps.length == 1) {
				sendView("/V3/Notifications/Clicked/PermissionsUpdate/" + apps[0].getServiceKey() + "/" + appId);
				Intent appsDetailsScreenIntent = MyPermissionsApplication.composeV3_AppDetailsScreenIntent(apps[0]);
				appsManagerIntent.putExtra("DELEGATION_INTENT", appsDetailsScreenIntent);
			} else {
				sendView("/V3/Notifications/Clicked/PermissionsUpdate/MultipleApps");
			}
			getManager(AnalyticsManager.class)
						.sendAppAnalytics_EventWithMore("notificationupdate", apps);
			// The screens nest as splash, then dashboard, then apps manager, then optional
			// details, each through the DELEGATION_INTENT extra.
			Intent dashboardIntent = MyPermissionsApplication.composeNewDashboardScreen();
			dashboardIntent.putExtra("DELEGATION_INTENT", appsManagerIntent);
			dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			splashScreenIntent.putExtra("KEEP_ACTIVITY_ALIVE", false);
			splashScreenIntent.putExtra(
					"DELEGATION_INTENT", dashboardIntent);
			application.startActivity(splashScreenIntent);
		}
	}
	
	@Override
	protected PermissionsDelta getItemById(int id) {
		return null;
	}
}
