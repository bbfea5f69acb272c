/*
 * Keeps stored social apps' trusted and certified flags in line with server responses, queueing
 * changed apps and writing them in one batch on a background looper three seconds after the last
 * change. It also sends analytics for kept apps, first keeps and uninstalls. init must run first,
 * since it creates the handler the queueing calls post to.
 */
package com.syvatro.mypermissions.v3.managers;

import android.os.Handler;

import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.serverApi.CertifiedAppsServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.TrustedAppsResponseListener;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialAppTools;
import com.syvatro.mypermissions.managers.socialService.SocialService;

import java.util.ArrayList;

public class AppsUpdateManager extends BaseManager
{
	private Handler handler;
	private ArrayList<SocialAppBean> toUpdateInDB = new ArrayList<SocialAppBean>();
	/**
	 * Snapshots the queue, empties it through clear, then writes the snapshot, so apps queued
	 * during the write wait for the next batch.
	 */
	private Runnable update = new Runnable()
	{
		public void run()
		{
			SocialAppBean[] apps = toUpdateInDB.toArray(new SocialAppBean[toUpdateInDB.size()]);
			if (apps.length != 0)
			{
				clear();
				getManager(DB_Manager.class).getSocialAppAlertDB_Handler().updateAppStateBean(apps);
			}
		}
	};

	@Override
	protected void init()
	{
		handler = new Handler(getManager(ThreadsManager.class).getLopper("Thread_BackgroundScriptExecution"));
	}

	/**
	 * For each stored app, an id found in response.trusted sets state App on the bean, but the app
	 * is queued for a write only when its trusted flag changes.
	 */
	public void updateTrustedApps(TrustedAppsResponseListener.TrustedAppsBean response)
	{
		application.getUiHandler().removeCallbacks(update);

		SocialAppsDB_Handler dbHandler = getManager(DB_Manager.class).getSocialAppAlertDB_Handler();
		SocialAppBean[] allApps = dbHandler.getAllApps();
		for (int i = 0; i < allApps.length; i++)
		{
			boolean isTrusted = false;
			SocialAppBean app = allApps[i];

			for (int j = 0; j < response.trusted.length; j++)
			{
				if (app.getAppId().equals(response.trusted[j].appId))
				{
					isTrusted = true;
					app.setState(SocialAppBean.AlertState.App);
					break;
				}
			}

			if (app.isTrusted() != isTrusted)
			{
				app.setTrusted(isTrusted);
				updateApp(app);
			}
		}
	}

	public void updateApp(SocialAppBean app)
	{
		// contains uses equality, so an app already queued is not added twice; each call still
		// restarts the three-second delay.
		if (!toUpdateInDB.contains(app))
		{
			toUpdateInDB.add(app);
		}
		updateAlertState();
	}

	// Batches pending DB updates: the write runs 3 seconds after the last change
	private void updateAlertState()
	{
		handler.removeCallbacks(update);
		if (toUpdateInDB.size() > 0)
		{
			handler.postDelayed(update, 3000);
		}
	}

	public void updateCertifiedApps(CertifiedAppsServerResponseListener.CertifiedAppsBean response)
	{
		// Dropping the pending write first keeps it from firing during the loop; the final
		// updateAlertState reschedules it if anything is queued.
		handler.removeCallbacks(update);

		SocialAppsDB_Handler dbHandler = getManager(DB_Manager.class).getSocialAppAlertDB_Handler();
		SocialAppBean[] allApps = dbHandler.getAllApps();
		for (int i = 0; i < allApps.length; i++)
		{
			boolean isCertified = false;
			SocialAppBean app = allApps[i];

			for (int j = 0; j < response.getCertifiedApps().length; j++)
			{
				if (app.getAppId().equals(response.getCertifiedApps()[j]))
				{
					isCertified = true;
					app.setState(SocialAppBean.AlertState.App);
					break;
				}
			}

			if (app.isCertified() != isCertified)
			{
				app.setCertified(isCertified);
				updateApp(app);
			}
		}

		updateAlertState();
	}

	public void clear()
	{
		handler.removeCallbacks(update);
		toUpdateInDB.clear();
	}

	public final void sendKeep()
	{
		MyPreferencesManager preferences = getManager(MyPreferencesManager.class);
		// Sends only when the preference allows it, then calls setLastKeptUpdate.
		if (preferences.sendAppsUpdate())
		{
			sendKeep("keep", null);
			preferences.setLastKeptUpdate();
		}
	}
	
	public final void sendKeep(String event, SocialService service)
	{
		SocialAppsCache appsCache = getManager(SocialAppsCache.class);
		// The cache for service is refreshed before its kept apps are picked out and sent under
		// event.
		appsCache.refreshAppsCache(service, false);
		SocialAppBean[] allApps = SocialAppTools.getAllKeptApps(appsCache.getAllApps(service));
		getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore(event, allApps);
	}
	
	public void sendFirstKeep(SocialService serviceToScan)
	{
		// The "keepfirst" event goes once per service: it is sent, then marked through
		// sentFirstkeep so hasKeepFirst stops later sends.
		if (!serviceToScan.hasKeepFirst())
		{
			sendKeep("keepfirst", serviceToScan);
			serviceToScan.sentFirstkeep();
		}
	}
	
	public void onAppUninstalled(SocialAppBean app)
	{
		// Sends a view path built from the service key and app id, then an "uninstall" event for
		// the same app.
		sendView("/V3/Uninstall/" + app.getServiceKey() + "/" + app.getAppId());
		
		getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore("uninstall", app);
	}
	
	
}
