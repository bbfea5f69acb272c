/*
 * Builds the one aggregated notification about new social apps that accessed the user's data, and
 * handles taps on it. createBasicNotification takes the newest app from the aggregated data. It
 * picks a ticker icon by alert count, writes a singular or plural body, sends analytics views and
 * updates the badge. addIntentSpecificData packs the service, app ids, newest app id and alert
 * count into the pending intent as extras. processItemNotification reads those extras back on a
 * click, marks every matching app record as clicked and persists it, then opens a splash screen
 * that delegates to the dashboard, the apps manager and possibly the app details. getItemId
 * returns one fixed id whatever the data.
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
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AppsUpdateManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

/**
 * Alerts (A Single Alert About A Single New Application):
 * Notifies the user when a social media service
 * they use has a new application that accessed their data.
 */
public class NewSocialAppAlertNotification extends MyNotificationManager.NotificationTypeProcessor<SocialAppsCache.AggregatedAlertsData> {
	/**
	 * Returned by getItemId for every aggregated data object, so all alerts share this single
	 * notification id.
	 */
	public final static short NewSocialAppNotificationId = getNotificationId("NewSocialAppNotificationId");

	/**
	 * Holds the array of app ids; written in addIntentSpecificData and read back with
	 * getStringArrayExtra when the notification is clicked.
	 */
	private static final String IntentKey_AppIds = "AppIds";

	public NewSocialAppAlertNotification() {
		// The click action string must match the one passed to createBasePendingIntent and the one
		// tested in processItemNotification, or clicks are not recognised.
		super("AppAlertNotificationAction - Swiped", "AppAlertNotificationAction - Clicked");
	}

	/**
	 * Extras are stored as strings, so the click handler compares the alert count against the text
	 * "1" rather than a number.
	 */
	private static final String IntentKey_SERVICES = "Services";
	private static final String IntentKey_AppId = "AppId";
	private static final String IntentKey_ALERTS = "Alerts";

	@Override
	protected Notification createBasicNotification(SocialAppsCache.AggregatedAlertsData data) {
		SocialNetworksManager socialManager = getManager(SocialNetworksManager.class);
		Notification basicNotification;
		SocialAppBean newestItem = data.getNewest();
		// With no newest app there is nothing to show, and the method returns null instead of a
		// notification.
		if (newestItem == null) {
			basicNotification = null;
		} else {
			SocialService service = socialManager.getService(newestItem.getServiceKey());
			PendingIntent launchIntent = createBasePendingIntent(data, "AppAlertNotificationAction - Clicked");

			RemoteViews remoteView = new RemoteViews(application.getPackageName(),
					R.layout.notification_social_alert_layout);

			// The icon index is the alert count minus one, capped at the last entry: 3 alerts use
			// the third icon, and 12 alerts are capped to index 8, the "9 plus" icon.
			int alertsIconIndex = data.getTotalAlerts() - 1;
			if (alertsIconIndex >= AlertsTickerIcons.length) {
				alertsIconIndex = AlertsTickerIcons.length - 1;
			}

			// Populate text data
			String notificationLabel;

			if (data.getTotalAlerts() == 1) {
				notificationLabel = application.getString(R.string.app_alerts_notification__body__SingleAlert,
						newestItem.getAppName());
			} else {
				// The count excludes the named newest app: 3 alerts give "2" with the plural word,
				// and 2 alerts give "1" with the singular word.
				int totalApps = data.getTotalAlerts() - 1;
				String apps = application
						.getString(totalApps > 1 ? R.string.apps_plural : R.string.apps_single).toLowerCase();

				notificationLabel = getString(R.string.app_alerts_notification__body__MultiAlerts, newestItem.getAppName(), totalApps, apps);
			}

			// One view is reported per newest service and alert count, plus a second view keyed by
			// the service count when several services are involved.
			sendView("/V3/Notifications/Alert/" + service.getKey() + "/" + data.getTotalAlerts());
			if (data.getTotalServices() > 1) {
				sendView("/V3/Notifications/Alert/" + data.getTotalServices() + "/" + data.getTotalAlerts());
			}

			// The label holds bold tags for the HTML body, so they are stripped to get plain text
			// for the ticker and the standard content.
			String tickerText = notificationLabel.replaceAll("<b>|</b>", "");
			basicNotification = new Notification(AlertsTickerIcons[alertsIconIndex], tickerText, System.currentTimeMillis());
			basicNotification.tickerText = tickerText;

			// This fills the default content with the click intent, and the custom RemoteViews
			// layout then replaces the content view below.
			basicNotification.setLatestEventInfo(application,
					getString(R.string.app_alerts_notification__body__Title),
					basicNotification.tickerText, launchIntent);
			remoteView.setTextViewText(R.id.AlertBodyTextView, Html.fromHtml(notificationLabel));

			basicNotification.contentView = remoteView;
			// The app badge is set to the same total alert count the notification reports.
			getManager(SocialAppsCache.class).setBadge(data.getTotalAlerts());
			// With auto-cancel, tapping the notification also dismisses it.
			basicNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		return basicNotification;
	}

	/**
	 * Shortcut that formats a resource string with the given arguments through the application
	 * context.
	 */
	protected String getString(int resId, Object... formatArgs) {
		return application.getString(resId, formatArgs);
	}

	@Override
	protected void onNotificationPosted(SocialAppsCache.AggregatedAlertsData item) {
	}

	@Override
	protected int getItemId(SocialAppsCache.AggregatedAlertsData item) {
		return NewSocialAppNotificationId;
	}

	// Data Util Methods
	@Override
	protected SocialAppsCache.AggregatedAlertsData getItemById(int id) {
		return null;
	}

	@Override
	protected void addIntentSpecificData(SocialAppsCache.AggregatedAlertsData instance, Intent baseIntent) {
		// A single service is recorded by its key and several services by their count, so the
		// click analytics path shows either form.
		if (instance.getTotalServices() == 1) {
			baseIntent.putExtra(IntentKey_SERVICES, instance.getNewest().getServiceKey());
		} else {
			baseIntent.putExtra(IntentKey_SERVICES, "" + instance.getTotalServices());
		}
		baseIntent.putExtra(IntentKey_AppIds, instance.getAppsIds());
		baseIntent.putExtra(IntentKey_AppId, "" + instance.getNewest().getAppId());
		baseIntent.putExtra(IntentKey_ALERTS, "" + instance.getTotalAlerts());
		super.addIntentSpecificData(instance, baseIntent);
	}

	/**
	 * Nine ticker icons for 1 to 8 alerts and a final "9 plus" icon, indexed by alert count minus
	 * one.
	 */
	public static final int[] AlertsTickerIcons = { R.drawable.icon_notification__ticker_alerts_1,
			R.drawable.icon_notification__ticker_alerts_2, //
			R.drawable.icon_notification__ticker_alerts_3, R.drawable.icon_notification__ticker_alerts_4, //
			R.drawable.icon_notification__ticker_alerts_5, R.drawable.icon_notification__ticker_alerts_6, //
			R.drawable.icon_notification__ticker_alerts_7, R.drawable.icon_notification__ticker_alerts_8, //
			R.drawable.icon_notification__ticker_alerts_9_plus //
	};

	@Override
	protected void processItemNotification(SocialAppsCache.AggregatedAlertsData item, String action, Intent intent) {
		// Only the click action is handled, and any other action does nothing.
		if (action.equals("AppAlertNotificationAction - Clicked")) {
			AppsUpdateManager appsUpdateManager = getManager(AppsUpdateManager.class);
			getManager(SocialAppsCache.class).refreshAppsCache(null); //TODO maybe init to post to ui..
			String[] appIds = intent.getStringArrayExtra(IntentKey_AppIds);
			// One app id may match several stored records, so each one is marked clicked and saved
			// through AppsUpdateManager.
			for (String _appId : appIds) {

				SocialAppBean[] apps = getManager(DB_Manager.class).getSocialAppAlertDB_Handler()
						.getSocialAppByAppId(_appId);
				for (int i =0 ; i < apps.length ; i++) {
					apps[i].onNotificationClicked();
					appsUpdateManager.updateApp(apps[i]);
					getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore("notificationnew",apps);
				}
			}
			// The newest app is looked up again to decide whether the user can be taken straight
			// to its details.
			String appId = intent.getStringExtra(IntentKey_AppId);
			SocialAppBean[] apps = getManager(DB_Manager.class).getSocialAppAlertDB_Handler()
					.getSocialAppByAppId(appId);
			String alertsAnalytics = intent.getStringExtra(IntentKey_ALERTS);
			String servicesAnalytics = intent.getStringExtra(IntentKey_SERVICES);
			sendView("/V3/Notifications/Alert/Clicked/" + servicesAnalytics + "/" + alertsAnalytics);
			
			Intent appsManagerIntent = MyPermissionsApplication.composeV3_AppsManagerScreenIntent("Notification", 1);
			// The details screen is chained in only when there was exactly one alert and its id
			// matches exactly one record; otherwise the apps manager list opens.
			if (alertsAnalytics.equals("1") && apps.length == 1) {
				Intent appsDetailsScreenIntent = MyPermissionsApplication.composeV3_AppDetailsScreenIntent(apps[0]);
				appsManagerIntent.putExtra("DELEGATION_INTENT", appsDetailsScreenIntent);
			}
			// The screens nest as splash, then dashboard, then apps manager, then optional
			// details, each carried inside the previous one's DELEGATION_INTENT extra.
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

}
