/*
 * Lets the user choose a new password using a GUID delivered in the launching intent. Both
 * password fields are validated, and their error views are updated by the overridden validators.
 * When the server accepts the reset, the code records in preferences that the reset is done,
 * clears the stored GUID and opens the sign-in activity. checkCloseCondition reads those same two
 * preferences, so a screen reached again after a reset will close.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;

public final class TourResetPasswordFragment extends TourSignInBaseFragment {
	/**
	 * Intent extra key under which the launching activity passes the reset GUID.
	 */
	public static final String GUID_KEY = "GUID_KEY";

	//Members:
	private String guid;

	public TourResetPasswordFragment()
	{
		super("RESET_PASSWORD",
				R.layout.v3_signin_layout__reset_password,
				R.string.SignInTitle__ResetPassword,
				-1,
				R.id.ResetPasswordButton);
	}

	// ------------------------------------------------------------------------
	// Live Cycle Implementation:
	// ------------------------------------------------------------------------
	@Override
	public void onViewCreated(final View view)
	{
		super.onViewCreated(view);

		// getStringExtra returns null when the extra is absent, and that null guid is passed on to
		// resetPassword as it is.
		guid = getActivity().getIntent().getStringExtra(GUID_KEY);

		if (application.getBL_Manager().isDebugSimulation())
		{
			passwordEditor.setText("asdfg");
			repeatParsswordEditor.setText("asdfg");
		}
	}

	// ------------------------------------------------------------------------
	// User Interaction:
	// ------------------------------------------------------------------------
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.ResetPasswordButton:
		{
			validateContent();
			break;
		}
		}
	}

	// ------------------------------------------------------------------------
	// Base Implementation:
	// ------------------------------------------------------------------------
	/**
	 * Implemented in inherited classes to validate the entire UI state condition on resume.
	 * 
	 * @return true if the all current UI state entities are in the required condition.
	 */
	@Override
	protected boolean checkCloseCondition()
	{
		// Holds only after a successful reset, because processServerResponseOk sets the reset flag
		// and clears the GUID together.
		return preferencesManager.wasPasswordReset()
				&& preferencesManager.resetPasswordGuid() == null;
	}

	@Override
	protected boolean validatePassword()
	{

		boolean clear = super.validatePassword();
		// Its return value is ignored; the call runs so that the repeat-password error view is
		// refreshed whenever the first password is checked.
		validateRepeatedPassword();

		passwordError.setVisibility(clear ? View.GONE : View.VISIBLE);

		return clear;
	}

	@Override
	protected boolean validateRepeatedPassword()
	{
		boolean clear = super.validateRepeatedPassword();
		repeatPasswordError.setVisibility(clear ? View.GONE : View.VISIBLE);
		return clear;
	}

	private void validateContent()
	{
		boolean clear = true;

		// validatePassword also validates the repeated password, so the next line runs that check
		// a second time. The result is the same both times, and only this second result feeds
		// clear.
		clear &= validatePassword();

		clear &= validateRepeatedPassword();

		if (clear)
		{
			toastDebug("Reseting Password!");
			final String password = passwordEditor.getText().toString();
			userManager.resetPassword(guid, password, new ServerResponseListener()
			{

				@Override
				public void onOperationFailed(final HttpManager.HttpRequest request, final Exception exception)
				{
					// Delegates to the base listener's failure handling; the screen stays open and
					// no preferences change.
					super.onOperationFailed(request, exception);
				}

				@Override
				protected void processServerResponseOk(final GeneralResponseBean generalResponse)
				{
					toastShort(R.string.password_reset_successfully);
					// The flag is set and the GUID cleared before the screens switch, so that
					// checkCloseCondition and the recovery screen's resume check see the finished
					// state.
					preferencesManager.setPasswordWasReset(true);
					preferencesManager.setNeedToResetPassword(null);
					MyPermissionsApplication.openTourSignInActivity();
					finishActivity();
				}
			});
		}

	}
}
