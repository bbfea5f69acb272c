/*
 * Overlays the app chosen from a notification together with a vertical list of alternatives. The
 * app's database id travels in the argument bundle, and two child fragments are built from it: an
 * info pane and the alternatives list. Tapping the dimmed area, the app or an alternative closes
 * the overlay. Tapping the dimmed area or pressing back sends a "Cancelled" view first.
 */
package com.syvatro.mypermissions.v4.ui.notifications;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsBase;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsVertical;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppInfo;
import com.syvatro.mypermissions.v4.ui.appDetails.OnAppClickListener;

/**
 * Displays currently clicked app with suggested alternative apps, to replace it with.
 */
public class FragmentV4_AppWithAlternatives extends BaseFragment implements IntentKeys, View.OnClickListener, OnAppClickListener, FragmentV4_AlternativeAppsBase.OnAlternativeAppClickedListener
{

	public FragmentV4_AppWithAlternatives()
	{
		super(R.layout.v4_fragment__notification_alternative_apps, "/v4/PM/Notification/NewAppWithAlternatives");
	}

	/**
	 * Keeps the id in the arguments rather than a field, so it is read back in onViewCreated.
	 */
	public FragmentV4_AppWithAlternatives(long appDBId)
	{
		this();
		Bundle args = new Bundle();
		args.putLong("Key_AppDBId", appDBId);
		setArguments(args);
	}

	@Override
	protected void onViewCreated(View view)
	{
		super.onViewCreated(view);

		view.findViewById(R.id.Layout_DeadZone).setOnClickListener(this);

		// -1 is the default for a missing key and marks the absent-id case checked on the next
		// line.
		long appDbId = getArguments().getLong("Key_AppDBId", -1);

		Tools.MUST_NEVER_HAPPEN(appDbId, -1, "missing app id to display");

		// The stored app is looked up here only for logging. The child fragments receive the raw
		// id.
		logInfo("App with alternatives: " + getManager(V4_StorageManager.class).getAppBy(appDbId));

		BaseFragment appDetails = new FragmentV4_AppInfo(appDbId, true);
		BaseFragment alternativeApps = new FragmentV4_AlternativeAppsVertical("AppWithAlternatives", appDbId);

		// Each child fragment goes into its own container: the info pane above and the
		// alternatives list below.
		getChildFragmentController().replaceFragment(appDetails, R.id.Fragment_AppInfo, false, null);
		getChildFragmentController().replaceFragment(alternativeApps, R.id.Fragment_SimilarApps, false, null);
	}

	@Override
	public void onClick(View v)
	{
		sendView("/v4/PM/Notification/NewAppWithAlternatives/Cancelled");
		// A tap on the dead zone outside the content counts as a cancel.
		baseActivity.onBackPressed();
	}

	@Override
	public void onAppClicked(DB_App app)
	{
		logInfo("App clicked: " + app);
		// The details screen opens first, and then this overlay closes.
		getManager(V4_NotificationManager.class).openAppDetailsScreen(app);
		baseActivity.onBackPressed();
	}

	@Override
	public void onAlternativeAppClicked(DB_App.AlternativeApp app)
	{
		// An alternative tap only closes the overlay and logs. It opens nothing.
		baseActivity.onBackPressed();
		logInfo("Alternative app clicked: " + app);
	}


	@Override
	public boolean onBackPressed()
	{
		sendView("/v4/PM/Notification/NewAppWithAlternatives/Cancelled");
		return super.onBackPressed();
	}
}
