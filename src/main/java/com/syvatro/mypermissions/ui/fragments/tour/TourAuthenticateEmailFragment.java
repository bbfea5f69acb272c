/*
 * Waits on a screen for the user to verify their registered e-mail address. It shows the stored
 * address and can ask the server to resend the verification mail. On every resume it closes itself
 * once verification is known, first from the cached preference and otherwise by asking the server.
 * A re-sign-up link clears the stored account data and starts the sign-up activity instead.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;

public final class TourAuthenticateEmailFragment extends MyPermissionsFragment {
	private TextView emailAddress;
	private TextView resentAuthEmailButton;
	private View verifyEmailInstruction;
	private TextView clickOnValidationLink;
	private TextView resignLink;

	public TourAuthenticateEmailFragment()
	{
		super(R.layout.fragment_tour__authenticate_email_layout);
	}

	@Override
	public void onViewCreated(final View view)
	{
		super.onViewCreated(view);

		emailAddress = (TextView) view.findViewById(R.id.EmailAddress);
		resentAuthEmailButton = (TextView) view.findViewById(R.id.ResendAuthenticationEmailButton);
		clickOnValidationLink = (TextView) view.findViewById(R.id.ClickOnValidationLink);
		verifyEmailInstruction = view.findViewById(R.id.VerifyEmailInstruction);
		// Hidden at first; it is shown only after a resend request completes, replacing the resend
		// button and the instruction text.
		clickOnValidationLink.setVisibility(View.GONE);
		resignLink = (TextView) view.findViewById(R.id.ReSignUpLink);
		resignLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the session id, verified flag, share URL and registered e-mail before
				// opening sign-up, so the new sign-up does not inherit the previous account's
				// state.
				application.getManager(MyPreferencesManager.class).setSessionId(null);
				application.getManager(MyPreferencesManager.class).setEmailVerified(false);
				application.getManager(MyPreferencesManager.class).setShareUrl(null);
				application.getManager(MyPreferencesManager.class).setRegisteredEmail(null);

				MyPermissionsApplication.openTourSignUpActivity();
				finishActivity();
			}
		});

		emailAddress.setText(application.getManager(MyPreferencesManager.class).getRegisteredEmail());

		resentAuthEmailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a completed request changes the views; onOperationFailed is empty, so on
				// failure the screen stays as it was and the user can tap resend again.
				application.getManager(UserManager.class).resendVerificationMail(new HttpManager.HttpResponseListener()
				{
					@Override
					public void onRequestCompleted(HttpManager.HttpRequest request)
					{
						// The view changes are posted to the UI handler instead of being made
						// directly inside the HTTP callback.
						getUI_Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								clickOnValidationLink.setVisibility(View.VISIBLE);
								resentAuthEmailButton.setVisibility(View.INVISIBLE);
								verifyEmailInstruction.setVisibility(View.INVISIBLE);
							}
						});
					}

					@Override
					public void onOperationFailed(HttpManager.HttpRequest request, Exception exception)
					{
					}
				});
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The cached preference is checked first, so once verification has been recorded no server
		// call is made.
		if (application.getManager(MyPreferencesManager.class).isEmailVerified())
		{
			finishActivity();
		}
		else
		{
			application.getManager(UserManager.class).isAuthenticated(new ServerResponseListener()
			{
				@Override
				protected void processServerResponseOk(GeneralResponseBean response)
				{
					boolean authenticated = response.isVerified();
					// Stores the server's answer whether true or false, so a later resume can
					// close without asking the server once it has become true.
					application.getManager(MyPreferencesManager.class).setEmailVerified(authenticated);

					if (authenticated)
					{
						finishActivity();
					}
				}
			});
		}
	}
}
