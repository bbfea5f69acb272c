/*
 * Keeps the stored list of Android apps in step with the system's package broadcasts and schedules
 * background work after each change. onReceive stops early if the app type does not support the
 * Android service, if the intent has no data or action, or if the event concerns this app itself.
 * Otherwise it maps the action to a numeric command. Added or first-launched apps are added to the
 * list, removed apps are removed, and other changes update the existing entry. Adds and updates
 * also reschedule the crowd-sourcing task. Every handled command ends by queuing a scan task.
 */
package com.syvatro.mypermissions.managers.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.core.MyPermissionsReceiver;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.AndroidBaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.ApkCrowdSourcingTask;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;

public class NativeAppsReceiver extends MyPermissionsReceiver
{
	public static final int ANDROID_SCAN_DELAYED_TIME = 5 * 1000;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		if(!ApplicationType.getType().isServiceSupported(ServiceType.Android))
		{
			logDebug("Android apps not supported, skipping");
			return;
		}

		Uri dataUri = intent.getData();
		String action = intent.getAction();

		if(dataUri == null)
			return;

		String dataString = dataUri.toString();
		// The data URI has the form "package:<name>", so dropping the scheme prefix leaves the
		// bare package name, e.g. "package:com.example.x" becomes "com.example.x".
		String packageName = dataString.replace("package:", "");
		boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

		// Ignore events about this application itself
		if(packageName.equals(context.getPackageName()))
		{
			return;
		}

		if(action == null)
			return;

		logDebug("DataUri: " + dataUri.toString());
		logDebug("PackageName: " + packageName);
		logDebug("Action: " + action);
		logDebug("DataRemoved: " + dataRemoved);
		logDebug("Replacing: " + replacing);

		// Any action not listed below leaves -1, which falls to the default branch and returns
		// before a scan is queued.
		int command = -1;
		switch(action)
		{
			case Intent.ACTION_PACKAGE_FIRST_LAUNCH:
				command = 0;
				break;

			case Intent.ACTION_PACKAGE_ADDED:
				command = 1;
				break;

			case Intent.ACTION_PACKAGE_REMOVED:
				command = 2;
				break;

			case Intent.ACTION_PACKAGE_FULLY_REMOVED:
				command = 3;
				break;

			case Intent.ACTION_PACKAGE_CHANGED:
				command = 4;
				break;

			case Intent.ACTION_PACKAGE_RESTARTED:
				command = 5;
				break;

			case Intent.ACTION_PACKAGE_REPLACED:
				command = 6;
				break;

			case Intent.ACTION_PACKAGE_VERIFIED:
				command = 7;
				break;
		}

		switch(command)
		{
			case 0://PACKAGE_FIRST_LAUNCH
			case 1://PACKAGE_ADDED
			{
				// During an app update the system sends REMOVED and ADDED with EXTRA_REPLACING
				// set, then REPLACED. Skipping the replacing halves leaves the entry to be updated
				// by the REPLACED case instead of being dropped and re-added.
				if(replacing)//ignore
					return;

				scheduleApkCrowdSourcingTask();
				getManager(V4_AndroidAppsManager.class).addAppToList(packageName);
				break;
			}

			case 2://PACKAGE_REMOVED
			case 3://PACKAGE_FULLY_REMOVED
			{
				if(replacing)//ignore
					return;

				getManager(V4_AndroidAppsManager.class).removeAppFromList(packageName);
				break;
			}

			case 4://PACKAGE_CHANGED
			case 5://PACKAGE_RESTARTED
			case 6://PACKAGE_REPLACED
			case 7://PACKAGE_VERIFIED
			{
				getManager(V4_AndroidAppsManager.class).updateAppOnList(packageName);
				scheduleApkCrowdSourcingTask();
				break;
			}
			default:
				return;
		}

		// Reached only for commands 0 to 7 that were not skipped above, so ignored events never
		// trigger a scan.
		int delay = 100;
		executeScan(delay);
	}

	/**
	 * Cancels a pending scan task and then adds a new one after the delay. Whether the cancel
	 * matches an earlier instance depends on how TaskSchedulerManager compares tasks, since a new
	 * object is built each time.
	 */
	private void executeScan(int delay)
	{
		AndroidBaseScanTask scanner = new AndroidBaseScanTask();
		getManager(TaskSchedulerManager.class).cancelTask(scanner);
		getManager(TaskSchedulerManager.class).addTask(scanner, delay);
	}

	/**
	 * Uses the same cancel-then-add pattern as executeScan, but adds the task without a delay
	 * argument.
	 */
	private void scheduleApkCrowdSourcingTask()
	{
		ApkCrowdSourcingTask task = new ApkCrowdSourcingTask();
		getManager(TaskSchedulerManager.class).cancelTask(task);
		getManager(TaskSchedulerManager.class).addTask(task);
	}
}
