/*
 * Logout dialog built on the confirmation dialog and acting as its own listener. The yes slot
 * carries the cancel label and the no slot carries the confirm label. As a result only a false
 * answer clears all data and reopens the splash screen, while the yes button and back both close
 * without clearing.
 */
package com.syvatro.mypermissions.ui.dialogs;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBL_Manager;

/**
 * Dialog used to ask user about whether to clear all data before loging out of
 * the application.
 * 
 */
public class LogoutDialogFragment extends ConfirmationDialogFragment implements
		ConfirmationDialogFragment.ConfirmationDialogListener {

	public LogoutDialogFragment() {
		super(R.string.LogoutDialog_Title, R.string.LogoutDialog_Body,
				R.string.LogoutDialog_Cancel, R.string.LogoutDialog_Confirm);
		setListener(this);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		setTitleBG_Color(R.color.V3_DarkRed);
	}

	@Override
	public void onCanceled(boolean butPressedForBackToHappen) {
		// Back is routed to the same path as the cancel-labelled button, which does nothing here.
		onConfimationDialog(true);
	}

	@Override
	public void onConfimationDialog(boolean confirmed) {

		if (!confirmed) {

			((MyPermissionsBL_Manager) application.getBL_Manager())
					.clearAllData();

			// Redirecting to main screen:
			MyPermissionsApplication.openSplashScreen();
		}
	}
}
