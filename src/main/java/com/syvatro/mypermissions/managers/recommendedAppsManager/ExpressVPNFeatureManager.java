/*
 * Supplies one recommended-app entry to a data model of apps. The entry is shown only while the
 * feature flag, a signed-in service, a recorded app-details open and the absence of a stored
 * cancellation all hold. applyFeature and unApplyFeature place and remove the entry as a static
 * item at position 2. The interaction callbacks recognise the entry by its fixed app id and send
 * analytics events. A click opens a link through the runtime manager, and a cancellation is saved
 * to a preference, which turns the feature off from then on.
 */
package com.syvatro.mypermissions.managers.recommendedAppsManager;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.managers.storage.IDataModel;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.eventCounter.EventCounterManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class ExpressVPNFeatureManager extends BaseManager implements FeatureManager<DB_App>, FeatureInteraction<DB_App> {
	/**
	 * Its counts gate both whether the feature applies and whether the first-view analytics event
	 * is sent.
	 */
	private EventCounterManager eventCounterManager;
	/**
	 * Saved under the default preferences with a default of false; once it is set to true,
	 * shouldApplyFeature returns false.
	 */
	private PreferencesManager.BooleanPreference featureCancelledPref;
	/**
	 * Both the entry built by recommendedExpressVPMApp and the check in isFeaturedObject use this
	 * id, so the callbacks only react to that entry.
	 */
	private static final String appID = "RecommendedExpressVPNApp";

	@Override
	protected void init() {
		eventCounterManager = getManager(EventCounterManager.class);
		// The preference is created here, so shouldApplyFeature and onFeatureCancelled depend on
		// init having run first.
		featureCancelledPref = getManager(V4_PreferencesManager.class).new BooleanPreference("expressVPNFeatureCancelled", false,V4_PreferencesManager.PreferencesType.Default);
	}

	@Override public boolean isFeatureEnabled() {
        boolean enabled = ApplicationType.getType().allowShowExpressVPN;
        PartnerManager partnerManager = getManager(PartnerManager.class);
        if (partnerManager.isPartner()) {
            partnerManager.getCurrentPartner();
        }
        // The feature is switched off regardless of application type or partner
        enabled = false;
        logInfo("isExpressVPNFeatureEnabled:" + enabled);
		return enabled;
	}

	@Override public boolean isFeaturedObject(DB_App app) {
		// Null checks come before equals, so a null app or a null id gives false instead of
		// throwing.
		boolean isFeaturedOb = app != null && app.getAppId()!=null && app.getAppId().equals(appID);
		logInfo("isFeaturedObject:" + isFeaturedOb);
		return isFeaturedOb;
	}
	public DB_App recommendedExpressVPMApp(){
		return new DB_App(appID, "ExpressVPN");
	}

	@Override public boolean shouldApplyFeature() {

		// Every condition is computed into a local before they are combined, so each lookup runs
		// even when an earlier one is already false.
		boolean isFeatureEnabled = isFeatureEnabled();
		boolean isSignedInService = getManager(V4_StorageManager.class).getLoggedInServices().length >=1;

		boolean isEventsRecorded = eventCounterManager.appDetailsOpenedCount()>0;
		boolean featureCancelled = featureCancelledPref.get();
		// All four must hold; for example, zero app-details opens alone gives false.
		boolean result = isEventsRecorded &&  isFeatureEnabled && isSignedInService && !featureCancelled;
		logInfo("shouldApplyFeature:" + result);
		return result;
	}

	@Override public void applyFeature(IDataModel<DB_App> dataModel) {

		if(shouldApplyFeature()) {
			// The model needs at least two items so that position 2 follows existing rows; a model
			// with one item gets nothing added.
			if (dataModel.getCount() >= 2) {
				logInfo("applyFeature, adding express vpn app to view");
				dataModel.addStaticItem(recommendedExpressVPMApp(), 2);
			}
		}
	}

	@Override public void unApplyFeature(IDataModel<DB_App> dataModel) {
		logInfo("unApplyFeature, removing express vpn app to view");
		// This runs without checking shouldApplyFeature, so it removes whatever static item sits
		// at position 2.
		dataModel.removeStaticItem(2);
	}

	@Override public void onFeatureViewed(DB_App app) {
		logInfo("onFeatureViewed checking conditions, : "+eventCounterManager.expressVPNFeatureCount());
		if (isFeaturedObject(app)) {
			// The view event is sent only while the counter reads zero, and the view is reported
			// to the counter after this check.
			if(eventCounterManager.expressVPNFeatureCount()==0) {
				logInfo("Sending view event");
				getManager(AnalyticsManager.class).sendEvent("View", new AnalyticsManager.PropertyMap()
						.put("Object", "Recommended Apps")
						.put("AppName",app.getName()));
			}
			eventCounterManager.expressVPNFeatureViewed();
		} 
	}

	@Override public void onFeatureClicked(DB_App app) {
		logInfo("Feature clicked");
		if (isFeaturedObject(app)) {
			logInfo("sending click event");
			getManager(AnalyticsManager.class).sendEvent("User Action", new AnalyticsManager.PropertyMap()
					.put("Type", "Recommended Apps")
					.put("Status", "Clicked")
					.put("AppName",app.getName()));
			// The link is opened from a posted activity action because openLink needs a
			// BaseActivity, which this manager does not hold.
			postActivityAction(new ActivityStackAction() {
				@Override public void execute(BaseActivity activity) {
					logInfo("opening in browser");
					getManager(V4_RuntimeManager.class).openLink(activity, "https://www.linkev.com/?a_aid=mypermissions&data1=Android&data2=DirectBanner");
				}
			});

		}
	} 

	@Override public void onFeatureCancelled(DB_App app) {
		logInfo("feature cancelled");
		if (isFeaturedObject(app)) {
			logInfo("sending cancel event");
			// The flag is saved before the event is sent, so later shouldApplyFeature calls fail
			// on the cancellation.
			featureCancelledPref.set(true);
			getManager(AnalyticsManager.class).sendEvent("User Action", new AnalyticsManager.PropertyMap()
					.put("Type", "Recommended Apps")
					.put("Status", "Cancelled")
					.put("AppName",app.getName()));
		} 
	}

}
