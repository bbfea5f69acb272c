/*
 * Takes an e-mail address, asks the server to send a password-recovery mail, and then swaps the
 * input layout for a sent-confirmation layout. It uses the email editor, error view and managers
 * of TourSignInBaseFragment and supplies that base class with its close conditions. These read the
 * reset GUID and the password-was-reset flag from preferences, and an already completed reset
 * finishes the activity on resume.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;

public final class TourPasswordRecoveryFragment extends TourSignInBaseFragment {

	private View emailInsertionWrapperLayout;
	private View emailWasSentLayout;

	public TourPasswordRecoveryFragment()
	{
		super("PASSWORD_RECOVERY",
				R.layout.v3_signin_layout__password_recovery,
				R.string.SignInTitle__PasswordRecovery,
				-1,
				R.id.RecoverPasswordButton);
	}

	// ------------------------------------------------------------------------
	// Live Cycle Implementation:
	// ------------------------------------------------------------------------
	@Override
	public void onViewCreated(final View view)
	{
		super.onViewCreated(view);

		// Read Views
		emailInsertionWrapperLayout = view.findViewById(R.id.RecoveryEmailInsertionLayout);
		emailWasSentLayout = view.findViewById(R.id.EmailWasSentLayout);
		// The confirmation layout starts hidden and is shown only by validateContent after a
		// request has been sent.
		emailWasSentLayout.setVisibility(View.INVISIBLE);

		// Init
		if (application.getBL_Manager().isDebugSimulation())
		{
			// In debug simulation the e-mail field is prefilled, so the flow can be run without
			// typing.
			emailEditor.setText("test.user@example.com");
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
		// Closes when either a reset GUID is stored (a reset is pending) or a reset has already
		// been done.
		return checkNeedToResetPasswordCondition() || checkWasPasswordResetCondition();
	}

	@Override
	protected boolean checkWasPasswordResetCondition()
	{
		return preferencesManager.wasPasswordReset();
	}

	@Override
	protected boolean checkNeedToResetPasswordCondition()
	{
		return preferencesManager.resetPasswordGuid() != null;
	}

	// ------------------------------------------------------------------------
	// Logic:
	// ------------------------------------------------------------------------
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.RecoverPasswordButton:
		{
			// Password recovery.
			validateContent();
			break;
		}
		}
	}

	@Override
	public void onResume()
	{
		// A completed reset finishes the activity before the base class's onResume runs;
		// super.onResume is still called afterwards.
		if (preferencesManager.wasPasswordReset())
		{
			finishActivity();
		}
		super.onResume();
	}

	@Override
	protected boolean validateEmail()
	{
		boolean clear = super.validateEmail();

		// The base class decides validity; this override only shows or hides the error view to
		// match.
		emailError.setVisibility(clear ? View.GONE : View.VISIBLE);

		return clear;
	}

	private void validateContent()
	{
		boolean clear = true;

		clear &= validateEmail();

		if (clear)
		{
			final String email = emailEditor.getText().toString();
			// The layouts are swapped right after the request is made, without waiting for the
			// server's answer.
			userManager.requestPasswordRecovery(email);
			emailInsertionWrapperLayout.setVisibility(View.INVISIBLE);
			emailWasSentLayout.setVisibility(View.VISIBLE);
			toastDebug("Send Email to user!");
		}
	}
}
