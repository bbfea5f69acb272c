/*
 * Reacts to package broadcasts: on each one it asks SocialNetworksManager for new scripts, reads
 * the package name from the intent data, and schedules a scan for a full removal, an update of a
 * stored app or a fresh install, running UpgradeManager when the update is this app's own.
 */
package com.syvatro.mypermissions.v3.managers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvatro.mypermissions.core.MyPermissionsReceiver;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.scheduledTasks.RunScansTask;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;

public class NativeAppsReceiver extends MyPermissionsReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		//CHECK FOR UPDATES
		SocialNetworksManager servicesManager = getManager(SocialNetworksManager.class);
		// The listener ignores both results; the check is only started here.
		servicesManager.chechForNewScripts(new SocialNetworksManager.SocialNetworkLoadingListener()
		{
			@Override
			public void onSocialNetworksLoadingCompleted()
			{}

			@Override
			public void onErrorLoadingScripts(Exception e)
			{}
		});
		
		Uri dataUri = intent.getData();
		String action = intent.getAction();
		boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
		// The data URI has the form package:<name>, so removing the scheme prefix leaves the
		// package name.
		String packageName = dataUri.toString().replace("package:", "");
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

		logDebug("DataUri: " + dataUri.toString());
		logDebug("PackageName: " + packageName);
		logDebug("Action: " + action);
		logDebug("DataRemoved: " + dataRemoved);
		logDebug("Replacing: " + replacing);

		if (action != null)
		{
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED))
			{
				// EXTRA_DATA_REMOVED is false when a removal is part of an update, so only full
				// uninstalls scan here.
				if (dataRemoved)
				{
					executeScan();
				}
			}
			else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
			{
				if (context.getPackageName().equals(packageName))
				{
					getManager(UpgradeManager.class).processUpgrade();
				}
				SocialAppBean[] app = getManager(DB_Manager.class).getSocialAppAlertDB_Handler().getSocialAppByAppId(packageName);
				if (app.length != 0)
				{
					app[0].setUpdateFlag(true);
					executeScan();
				}
			}
			else if (action.equals(Intent.ACTION_PACKAGE_ADDED))
			{
				// An update also sends ACTION_PACKAGE_ADDED with EXTRA_REPLACING true; skipping it
				// leaves updates to the ACTION_PACKAGE_REPLACED branch.
				if (!replacing)
				{
					executeScan();
				}
			}
			
		}
	}

	private void executeScan()
	{
		getManager(TaskSchedulerManager.class).executeTask(RunScansTask.getScheduledTask(), 2000);
	}
}
