/*
 * Builds labels and descriptions for app events and script failures, and passes them to the
 * inherited sendEvent and sendException.
 */
package com.syvatro.mypermissions.managers.analytics;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.managers.socialService.ScriptType;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;

import java.util.HashMap;
import java.util.Map;

/**
 * App and script analytics of the older screens, sent as events and exceptions through the
 * application's analytics.
 */
public final class AnalyticsManager extends BaseManager {

	@Override
	protected void init() {
	}

	public void sendAppAnalytics_EventWithMore(String action, SocialAppBean... apps) {
		sendAppAnalytics_EventWithMore(action, new HashMap<String, String>(), apps);
	}

	/**
	 * One event per app, labelled "serviceKey/appId" followed by "/key=value" for each extra value.
	 */
	public void sendAppAnalytics_EventWithMore(String action, Map<String, String> values, SocialAppBean... apps) {
		// Built once and appended to every app's label; HashMap order is unspecified, so the order
		// of the extras is too. An empty map leaves just "serviceKey/appId", and an empty apps
		// array sends nothing.
		String more = "";
		for (Map.Entry<String, String> value : values.entrySet()) {
			more += "/" + value.getKey() + "=" + value.getValue();
		}
		for (SocialAppBean app : apps) {
			sendEvent("Apps", action, app.getServiceKey() + "/" + app.getAppId() + more, 1);
		}
	}

	public void reportScriptFailure(ScriptType type, String serviceKey, Throwable e) {
		// Always non-fatal; the description joins "ScriptFailure", the type and the service key
		// with slashes.
		sendException("ScriptFailure/" + type + "/" + serviceKey, e, false);
	}
}
