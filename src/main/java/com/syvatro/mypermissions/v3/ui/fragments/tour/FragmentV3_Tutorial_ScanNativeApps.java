/*
 * Scans the apps installed on the device as the "android" service, then leaves the tutorial for
 * the dashboard. onViewCreated posts scanNativeApps to the script manager's background handler so
 * the scan runs off the UI thread. A successful scan is handed back to the UI handler, which
 * assigns the service to the user, refreshes the shared apps cache and then opens the dashboard. A
 * failed scan shows a connectivity dialog that either runs the whole scan again or finishes the
 * activity. Back presses are consumed while this screen is shown.
 */
package com.syvatro.mypermissions.v3.ui.fragments.tour;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.scanners.AndroidScanner;
import com.syvatro.mypermissions.v3.scanners.ServiceScanner;

public class FragmentV3_Tutorial_ScanNativeApps extends MyPermissionsFragment
{

	public FragmentV3_Tutorial_ScanNativeApps()
	{
		super(R.layout.v3_fragment_layout__tour_scan_native_apps);
	}
	
	/**
	 * Assigned in onViewCreated before the scan is posted, so it is set by the time onCompleted
	 * reads it.
	 */
	private SocialAppsCache appsCache;
	
	@Override
	public void onViewCreated(View view)
	{
		super.onViewCreated(view);
		
		appsCache = application.getManager(SocialAppsCache.class);
		
		Handler bgHandler = application.getManager(ScriptExecutionManager.class).getBackgroundhandler();
		bgHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				scanNativeApps();
			}
		});
	}
	
	
	private void scanNativeApps()
	{
		final SocialService service = servicesManager.getService("android");
		AndroidScanner scanner = new AndroidScanner(application, service);	
		scanner.setListener(new ServiceScanner.AppsScannerListener()
		{
			@Override
			public void onError(Exception e)
			{
				// Retry calls scanNativeApps again, which builds a new scanner and listener;
				// cancelling the dialog ends the screen instead.
				openServerConnectivityErrorDialog(new Runnable()
				{
					@Override
					public void run()
					{
						scanNativeApps();
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						FragmentV3_Tutorial_ScanNativeApps.this.finishActivity();
					}
				});				
			}
			
			@Override
			public void onCompleted()
			{
				// The follow-up work is posted to the UI handler, and its order matters: the
				// service is assigned and the cache refreshed before setApplicationsCount leaves
				// the screen.
				getUI_Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						application.getManager(UserManager.class).assignService(service);
						appsCache.refreshAppsCache();
						setApplicationsCount();
					}					
				});
			}

		});
		
		scanner.scanService();
	}
	
	
	@Override
	public boolean onBackPressed()
	{
		// Returning true consumes the press, so the user cannot back out of a scan that is still
		// running.
		toastLong(R.string.Toast__WaitForScanToComplete);
		return true;
	}

	
	/**
	 * Opens the dashboard screen and closes this tutorial screen.
	 */
	protected synchronized void setApplicationsCount()
	{
  	MyPermissionsApplication.openV3_DashboardScreen();
  	finishActivity();
	}	
	
}
