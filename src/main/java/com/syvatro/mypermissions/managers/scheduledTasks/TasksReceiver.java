/*
 * Handles boot and task-alarm broadcasts: on boot it schedules the shared scan task. Otherwise it
 * starts a script check whose result is ignored, then runs the task named in the intent,
 * rescheduling the scan task if that throws.
 */
package com.syvatro.mypermissions.managers.scheduledTasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;

/**
 * Broadcast receiver to receive scheduler events that should start tasks
 */
public final class TasksReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		// Requires the application object to implement BL_ManagerDelegator; the cast throws
		// otherwise.
		BL_ManagerDelegator managerDelegator = (BL_ManagerDelegator) appContext;
		TaskSchedulerManager taskSchedulerManager = managerDelegator.getManager(TaskSchedulerManager.class);

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			taskSchedulerManager.addTask(RunScansTask.getScheduledTask());
		} else {
			SocialNetworksManager servicesManager = managerDelegator.getManager(SocialNetworksManager.class);
			servicesManager.chechForNewScripts(new SocialNetworksManager.SocialNetworkLoadingListener() {
				
				@Override
				public void onSocialNetworksLoadingCompleted() {}
				
				@Override
				public void onErrorLoadingScripts(Exception e) {}
			});
			
			try {
				// executeTask handles an unknown class name itself, so this fallback covers other
				// exceptions thrown while recreating or posting the task.
				taskSchedulerManager.executeTask(intent);	
			} catch (Exception e) {
				taskSchedulerManager.addTask(RunScansTask.getScheduledTask());
			}
			
		}
		
	}

}
