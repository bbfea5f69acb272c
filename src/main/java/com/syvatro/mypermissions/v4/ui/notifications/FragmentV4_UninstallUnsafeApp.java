/*
 * Shows a newly installed safer app and a riskier one side by side in two info panes, and offers
 * to uninstall the riskier app behind a subscription check. Both database ids travel in the
 * argument bundle and are read in onViewCreated. The apps are fetched again in onResume, and if
 * either is gone the screen closes. Automatic closes go through onActivityBackPresses, whose
 * closing flag lets only one back press be posted. The shared clicked timestamp debounces both the
 * uninstall button and app taps.
 */
package com.syvatro.mypermissions.v4.ui.notifications;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppInfo;
import com.syvatro.mypermissions.v4.ui.appDetails.OnAppClickListener;

/**
 * Shows a newly installed safer app next to a riskier one and offers to uninstall the riskier app.
 */
public class FragmentV4_UninstallUnsafeApp extends FragmentV4_SubscribeRequestBase implements IntentKeys, View.OnClickListener, ScriptManager.AppsRevokeListener, OnAppClickListener
{

	/**
	 * Read from the arguments in onViewCreated and reused in onResume to fetch the apps again.
	 */
	private long riskAppDbId;
	private long safeAppDbId;
	/**
	 * Replaced in onResume, so the click handlers see the latest fetched copies.
	 */
	private DB_App riskyApp;
	private DB_App saferApp;

	public FragmentV4_UninstallUnsafeApp()
	{
		super(R.layout.v4_fragment__uninstall_safer_app, AppTheme.Permissions, MenuType.None, "/v4/PM/Notification/SaferAppInstalled/%s/%s");
	}

	/**
	 * The safer id goes under the shared app key and the risky id under its own key. onViewCreated
	 * reads them with the same keys.
	 */
	public FragmentV4_UninstallUnsafeApp(long riskAppDBId, long saferAppDBId)
	{
		this();
		Bundle args = new Bundle();
		args.putLong("Key_AppDBId", saferAppDBId);
		args.putLong("Key_RiskAppDbId", riskAppDBId);
		setArguments(args);
	}

	@Override
	protected void onViewCreated(View view)
	{
		super.onViewCreated(view);

		view.findViewById(R.id.Layout_DeadZone).setOnClickListener(this);

		Tools.MUST_NEVER_HAPPEN(safeAppDbId, -1, "missing safe app db id to display");
		Tools.MUST_NEVER_HAPPEN(riskAppDbId, -1, "missing risk app db id to display");

		safeAppDbId = getArguments().getLong("Key_AppDBId", -1);
		riskAppDbId = getArguments().getLong("Key_RiskAppDbId", -1);

		saferApp = getManager(V4_StorageManager.class).getAppBy(safeAppDbId);
		riskyApp = getManager(V4_StorageManager.class).getAppBy(riskAppDbId);

		// check if one of the apps was already uninstalled
		if (riskyApp == null || saferApp == null)
		{
			onActivityBackPresses();
			return;
		}

		logInfo("Safer App is(" + safeAppDbId + "): " + saferApp);
		logInfo("Risky App is(" + riskAppDbId + "): " + riskyApp);

		// Replaces the %s template given to the superclass with the two package ids.
		setScreenName(String.format("/v4/PM/Notification/SaferAppInstalled/%s/%s", riskyApp.getAppId(), saferApp.getAppId()));

		BaseFragment saferAppDetails = new FragmentV4_AppInfo(safeAppDbId, true);
		BaseFragment riskyAppDetails = new FragmentV4_AppInfo(riskAppDbId, true);

		getChildFragmentController().replaceFragment(saferAppDetails, R.id.Fragment_SafeAppInstalled, false, null);
		getChildFragmentController().replaceFragment(riskyAppDetails, R.id.Fragment_RiskAppInstalled, false, null);


		// Fetched once and captured, so the uninstall handler revokes this instance even after
		// onResume replaces riskyApp.
		final DB_App appToUninstall = getManager(V4_StorageManager.class).getAppBy(riskAppDbId);

		view.findViewById(R.id.Button_Uninstall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// One-second debounce. For example, with clicked at 5000 ms, a tap at 5600 is
				// ignored and one at 6100 goes ahead. clicked is updated only inside the runnable,
				// after the subscription check passes.
				if (System.currentTimeMillis() - clicked < 1000)
					return;

				// The revoke runs only through the subscription gate.
				verifySubscribeAndRun(new Runnable()
				{
					@Override
					public void run()
					{
						sendView("/v4/PM/Notification/UninstallLessSaferApp/%s/%s", riskyApp.getAppId(), saferApp.getAppId());
						clicked = System.currentTimeMillis();
						getManager(V4_RuntimeManager.class).revokeApps(appToUninstall);
					}
				}, "AppDetails");
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		sendView("/v4/PM/Notification/SaferAppInstalled/Cancelled");
		baseActivity.onBackPressed();
	}

	/**
	 * A failed revoke leaves the screen open and does nothing else.
	 */
	@Override
	public void onAppRevokeFailed(DB_App app, String error)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Either app may have been uninstalled while the screen was in the background, so both are
		// fetched again before the screen is used.
		saferApp = getManager(V4_StorageManager.class).getAppBy(safeAppDbId);
		riskyApp = getManager(V4_StorageManager.class).getAppBy(riskAppDbId);

		// check if one of the apps was already uninstalled
		if (riskyApp == null || saferApp == null)
		{
			onActivityBackPresses();
		}
	}

	@Override
	public boolean onBackPressed()
	{
		sendView("/v4/PM/Notification/SaferAppInstalled/Cancelled");
		return super.onBackPressed();
	}

	@Override
	public void onRevokeCompleted()
	{
		// Tells the runtime manager that the multi-revoke flow has finished.
		getManager(V4_RuntimeManager.class).multiRevokeCompleted();
	}

	@Override
	public void onAppRevokeCompleted(DB_App app)
	{
		logInfo("onAppRevokeCompleted: " + app);
		// Closes the screen once the risky app's revoke completes.
		onActivityBackPresses();
	}

	/**
	 * Guards against more than one close being queued when a missing app and a revoke completion
	 * both trigger one.
	 */
	private boolean closing;

	private void onActivityBackPresses()
	{
		if (closing)
			return;
		closing = true;
		// The back press is posted to the UI thread rather than run directly.
		postOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				baseActivity.onBackPressed();
			}
		});
	}


	/**
	 * Time of the last accepted click in milliseconds. It starts at 0, so the first click always
	 * passes the debounce.
	 */
	public long clicked;

	@Override
	public void onAppClicked(DB_App app)
	{
		if (System.currentTimeMillis() - clicked < 1000)
			return;

		clicked = System.currentTimeMillis();
		logInfo("Clicked on app: " + app);
		logInfo("Removing trigger id '" + saferApp.getAppId() + "'  from app: " + riskyApp);

		// Removes the safer app's id from the risky app's alternative triggers before the details
		// screen opens.
		riskyApp.removeAlternativeTrigger(saferApp.getAppId());
		getManager(V4_NotificationManager.class).openAppDetailsScreen(app);
		baseActivity.onBackPressed();
	}
}
