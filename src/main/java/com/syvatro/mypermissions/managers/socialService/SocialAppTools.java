/*
 * Builds the id strings for batches of apps. getAppsIdsAsGroupsString groups the beans by service
 * key and emits a JSON-like object that maps each key to an array of URL-encoded app ids, each
 * optionally suffixed with ":versionCode". getAppsIdsAsString gives a flat comma-separated list.
 * getAllKeptApps filters out revoked and system apps. Group order follows HashMap iteration, so it
 * is not fixed.
 */
package com.syvatro.mypermissions.managers.socialService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SocialAppTools {

	public final static String getAppsIdsAsGroupsString(final SocialAppBean[] apps)
	{
		return getAppsIdsAsGroupsString(apps, true);
	}
	
	public final static String getAppsIdsAsGroupsString(final SocialAppBean[] apps, final boolean withVersion)
	{
		// groups the apps
		final HashMap<String, ArrayList<SocialAppBean>> services = new HashMap<String, ArrayList<SocialAppBean>>();
		for(int i = 0; i < apps.length; i++)
		{
			final SocialAppBean app = apps[i];
			ArrayList<SocialAppBean> arrayList = services.get(app.getServiceKey());
			if(arrayList == null) {
				arrayList = new ArrayList<SocialAppBean>();
				services.put(app.getServiceKey(), arrayList);
			}
			arrayList.add(app);
		}
		// Example: two apps under android (versions 3 and -1) and one under s1 give
		// {"android":["x:3","y"],"s1":["z"]}; commas go only between groups. An empty input gives
		// {}.
		String toRet = "{";
		final Set<String> set = services.keySet();
		final String[] keys = set.toArray(new String[set.size()]);
		for(int i = 0; i < keys.length; i++)
		{
			final String key = keys[i];
			final ArrayList<SocialAppBean> appsArray = services.get(key);
			toRet += getAppIdsAsJsonArray(key, withVersion, appsArray.toArray(new SocialAppBean[appsArray.size()]));
			if(i < keys.length - 1)
				toRet += ",";
		}
		toRet += "}";
		return toRet;
	}

	private final static String getAppIdsAsJsonArray(final String key, final boolean withVersion, final SocialAppBean... appBeans)
	{
		String appIds = "";
		// Each element starts with a comma, so substring(1) removes the leading one. appBeans must
		// be non-empty, or index 0 throws.
		appIds += getAppIdWithVersion(appBeans[0], withVersion);
		
		for(int i = 1; i < appBeans.length; i++)
			appIds += getAppIdWithVersion(appBeans[i], withVersion);
		
		return "\"" + key + "\":["+ appIds.substring(1) + "]";
	}

	public final static String getAppIdsWithVersionsAsJsonArray(final String key, final SocialAppBean... appBeans)
	{
		String appIds = "";
		appIds += getAppIdWithVersion(appBeans[0]);
		
		for(int i = 1; i < appBeans.length; i++)
			appIds += getAppIdWithVersion(appBeans[i]);
		
		return "\"" + key + "\":["+ appIds.substring(1) + "]";
	}
	
	protected static String getAppIdWithVersion(SocialAppBean app) { return getAppIdWithVersion(app, true); }
	
	protected static String getAppIdWithVersion(SocialAppBean app, boolean withVersion) {
		int versionCode = app.getVersionCode();
		// Example: app id "a b" with version 12 gives ,"a+b:12". The suffix sits inside the
		// quotes, and a negative version or withVersion false omits it.
		return ",\"" + URLEncoder.encode(app.getAppId()) + (versionCode >= 0 && withVersion ? ":" +versionCode : "") + "\"";
	}
	
	
	/**
	 * Requires a non-empty array; the ids are joined by commas with no quotes or braces.
	 */
	public final static String getAppsIdsAsString(final SocialAppBean[] apps)
	{
		StringBuilder appIds = new StringBuilder();
		appIds.append(apps[0].getAppId());
		for(int i = 1; i < apps.length; i++){
			appIds.append(",");
			appIds.append(URLEncoder.encode(apps[i].getAppId()));
		}
		return appIds.toString();
	}
	
	public final static SocialAppBean[] getAllKeptApps(final SocialAppBean[] apps) {
		final ArrayList<SocialAppBean> keptApps = new ArrayList<SocialAppBean>();
		// Keeps a bean only if it is neither revoked nor flagged as a system app, and preserves
		// the input order.
		for(int i = 0; i < apps.length; i++) 
			if(!apps[i].wasRevoked() && !apps[i].isSystem())
				keptApps.add(apps[i]);
		return keptApps.toArray(new SocialAppBean[keptApps.size()]);
	}
}
