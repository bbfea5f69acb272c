/*
 * Computes a protection percentage from how many services the user is signed into and how many
 * pending, unused and alert apps the cache reports, and posts a weekly digest when apps are unused
 * or recently added. init caches the managers both paths use, so it must run before either.
 */
package com.syvatro.mypermissions.v3.managers;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.WeeklyDigestNotification;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.RecentlyAddedFilter;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.UnusedAppsFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProtectionManager extends BaseManager
{
	//Minimum number of services counted when computing the services score
	private static final int 	MinServicesCount				= 4;
	
	//Maximum score based on Services signed in
	private static final float OnlineServicesMaxScore			= 	0.79999995f;
	//Maximum score for pending Apps to trust
	private static final float PendingScore						= 	0.05f;
	//Maximum score for Apps that should be removed
	private static final float UnusedScore						= 	0.05f;
	//Maximum score for Apps that have an alert
	private static final float AlertsScore						= 	0.05f;
	
	private static final ProtectionLevel NullProtectionLevel		= new ProtectionLevel(0f);
	
	//Maximum score if every full
	private static final float MaxScore							= 	0.95f;
	
	private MyPreferencesManager preferencesManager;
	private SocialNetworksManager servicesManager;
	private SocialAppsCache appsCacheManager;
	
	@Override
	protected void init()
	{
		this.preferencesManager = getManager(MyPreferencesManager.class);
		this.servicesManager = getManager(SocialNetworksManager.class);
		this.appsCacheManager = getManager(SocialAppsCache.class);
	}
	
	public final ProtectionLevel calculateProtectionLevel(){
		final SocialService[] userServices = servicesManager.getUserServices();
		
		// The divisor is the largest of the matching-apps count, the user services count and
		// MinServicesCount, so 2 of 3 services signed in scores against 4, giving about 0.4 rather
		// than 0.53.
		int userServicesCount = servicesManager.getMatchingAppsOnDevice();
		if (userServicesCount < userServices.length) {
			userServicesCount = userServices.length;
		}
		
		if(userServicesCount < MinServicesCount)
			userServicesCount = MinServicesCount;
		
		// Services Logged in
		int userLoggedServices = servicesManager.getUserSignedServices().length;
		
		// Apps that must be assessed
		int pendingApps = appsCacheManager.getPendingApps(null);
		
		// Apps A.K.A. Unused
		int unusedApps = appsCacheManager.getUnusedApps(null);
		
		// Apps that generate Alerts
		int alertApps = appsCacheManager.getAlertsApps(null);
		
		float score = 0.0f;
		
		// Calculate the value of the signed in services in relation to the MaxScore
		score += userLoggedServices * OnlineServicesMaxScore / userServicesCount;
		
		
		// Each bucket adds its 0.05 minus 0.01 per app while the count is under 5: 0 apps adds
		// 0.05, 3 adds 0.02, and 5 or more add nothing, so no bucket lowers the score.
		if(pendingApps < 5){
			score += PendingScore - (pendingApps * 0.01f);
		}
		
		if(unusedApps < 5){
			score += UnusedScore - (unusedApps * 0.01f);
		}
		
		if(alertApps < 5){
			score += AlertsScore - (alertApps * 0.01f);
		}
		
		//Convert to a percentage, kept between 0 and 95
		score = (int) (score * 100);
		// The cast above truncates toward zero, so a sum of 0.487 gives 48, not 49.
		if(score < 0) score = 0;
		if(score > 95) score = 95;
		
		return new ProtectionLevel(score);
	}
	
	/**
	 * Returns one shared zero-level instance rather than a new one per call.
	 */
	public ProtectionLevel getNullScore() {
		return NullProtectionLevel;
	}
	
	public void checkAndShowWeeklyDigestNotification()
	{
		boolean showWeeklyDigestNotification = preferencesManager.showWeeklyDigestNotification();
		if(showWeeklyDigestNotification)
		{
			showWeeklyDigestNotification();
		}
	}

	public void showWeeklyDigestNotification()
	{
		UnusedAppsFilter unusedFilter = new UnusedAppsFilter();
		RecentlyAddedFilter recentlyAddedFilter = new RecentlyAddedFilter();
		List<SocialAppBean> allApps = Arrays.asList(appsCacheManager.getAllApps());
		
		ArrayList<SocialAppBean> unusedApps = unusedFilter.filter(allApps);
		ArrayList<SocialAppBean> recentlyAddedApps= recentlyAddedFilter.filter(allApps);
		
		// The notification is posted, and marked shown, only when at least one app is unused or
		// recently added; otherwise the preference is untouched, so a later check tries again.
		if(unusedApps.size() != 0 || recentlyAddedApps.size() != 0)
		{
			getManager(MyNotificationManager.class).getNotificationProcessor(WeeklyDigestNotification.class).postNotification(null);
			preferencesManager.weeklyDigestNotificationShown();
		}
	}

	/**
	 * Only ProtectionManager can create one, since the constructor is private;
	 * calculateProtectionLevel stores the clamped percentage as a float.
	 */
	public static final class ProtectionLevel{
		private float protection;

		private ProtectionLevel(float protection)
		{
			this.protection = protection;
		}

		public float getProtection()
		{
			return protection;
		}
	}
}
