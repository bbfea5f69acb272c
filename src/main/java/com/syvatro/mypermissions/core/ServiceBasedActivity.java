/*
 * Builds launch intents for MyPermissionsBaseActivity, which SmartActivity composes with title,
 * layout and fragment types, and adds an array of service keys under SERVICE_KEY for
 * ServiceBasedFragment to read.
 */
package com.syvatro.mypermissions.core;

import android.content.Context;
import android.content.Intent;

import com.syvatro.core.ui.SmartActivity;

public class ServiceBasedActivity extends MyPermissionsBaseActivity{


	public final static String SERVICE_KEY = "SERVICE_KEY";


	public static final Intent composeIntent(
			Context context, 
			String activityTitle,
			String[] serviceKey, 
			int fragmentLayoutResId, int fragmentContainerId,
			Class<? extends MyPermissionsFragment>... fragmentsTypes) {
		// The target class is MyPermissionsBaseActivity, not this subclass.
		Intent intent = SmartActivity.composeIntent(context, activityTitle, fragmentLayoutResId, fragmentContainerId, MyPermissionsBaseActivity.class, fragmentsTypes);
		intent.putExtra(SERVICE_KEY , serviceKey);
		return intent;
	}
	
	public static final Intent composeIntent(
			Context context, 
			String activityTitle,
			String[] serviceKey, 
			Class<? extends MyPermissionsFragment>... fragmentsTypes) {
		// Passes -1 for both the layout id and the container id.
		return composeIntent(context, activityTitle, serviceKey, -1, -1, fragmentsTypes);
	}

}
