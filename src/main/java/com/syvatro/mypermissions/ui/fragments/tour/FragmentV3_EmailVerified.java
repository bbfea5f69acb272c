/*
 * Shows a confirmation screen after the e-mail address is verified. When the view is created it
 * removes a pending notification through the GCM manager's notification handler. The back button
 * then closes the hosting activity.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.gcm.notifications.GCM_NotificationHandler;

public final class FragmentV3_EmailVerified extends MyPermissionsFragment {

	private View backToAppButton;

	public FragmentV3_EmailVerified()
	{
		super(R.layout.fragment_tour__thanks_for_authenticating_layout);
	}

	@Override
	public void onViewCreated(final View view)
	{
		super.onViewCreated(view);
		//Remove the authentication reminder GCM notificaion.
		getManager(GCM_Manager.class).getContentHandler(GCM_NotificationHandler.class).removeNotificaiton(1);

		// The button is only wired to close the screen, so the user returns to whatever activity
		// lies beneath.
		backToAppButton = view.findViewById(R.id.BackToApp);
		backToAppButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishActivity();
			}
		});

	}
}
