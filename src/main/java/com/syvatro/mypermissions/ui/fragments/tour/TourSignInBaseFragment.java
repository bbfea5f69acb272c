/*
 * Hosts the shared email and password form used by the sign-in and sign-up tour screens and sends
 * the user's entry to the server. The constructor takes the screen's inner layout, title,
 * extra-link and action-button ids; onViewCreated inflates that layout into the wrapper and wires
 * whichever fields it contains to live and focus-loss validation. Subclasses call a UserManager
 * sign-in or sign-up method with signToServerListener, which stores the session, notifies other
 * managers and opens the dashboard on success. onResume closes the screen when checkCloseCondition
 * holds, and subclasses override its two reset checks to open other screens first.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.billing.PlayStoreBillingManager_V3;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.httpManager.BaseServerResponseListener;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class TourSignInBaseFragment extends MyPermissionsFragment implements View.OnClickListener, View.OnFocusChangeListener {

	private final int includeLayoutId;
	private final int titleId;
	private final int screenExtraLinkId;
	private final int actionButtonId;
	private LinearLayout layout;
	private TextView titleView;
	private String screenLabel;
	
	private static final String EmailRegex     = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{1,6}";
	/**
	 * Intent extra key whose value, when present, pre-fills the email field in onViewCreated.
	 */
	public static final String SignInEmail     = "SignInEmail";
	
	protected TextView screenExtraLink;
	protected UserManager userManager;
	protected TextView emailError;
	protected EditText emailEditor;
	protected TextView passwordError;
	protected EditText passwordEditor;
	protected TextView repeatPasswordError;
	protected EditText repeatParsswordEditor;
	protected TextView actionButton;
	
	protected static final String DEBUG_Email = "debug.user@mail.example";
	protected static final String DEBUG_Password = "<DEBUG_PASSWORD>";
	/**
	 * Shared by sign-in and sign-up requests. Success stores the session, verified flag and typed
	 * email before the GCM, billing and share-id calls and before the dashboard opens.
	 */
	protected HttpManager.HttpResponseListener signToServerListener = new ServerResponseListener()
	{
		@Override
		protected void processServerResponseOk(GeneralResponseBean response) 
		{
			String session = response.getSession();
			boolean isVerified = response.isVerified();
			preferencesManager.setEmailVerified(isVerified);
			preferencesManager.setSessionId(session);
			preferencesManager.setRegisteredEmail(emailEditor.getText().toString());
			
			getManager(GCM_Manager.class).sendRegIdToServer();
			application.getManager(PlayStoreBillingManager_V3.class).sendInventoryToServer();
			
			userManager.getShareId(null);
			
			// One-time step gated by a stored flag: every service from SocialNetworksManager is
			// assigned to the user, then the flag is set so later sign-ins skip it.
			if (!preferencesManager.hasUpdatedServicesAfterUpgrade())
			{
				SocialNetworksManager manager = application.getManager(SocialNetworksManager.class);
				SocialService[] userServices = manager.getUserServices();
				for(SocialService service : userServices)
				{
					userManager.assignService(service);
				}
				preferencesManager.setUpdatedServices(true);
			}
			
			MyPermissionsApplication.openV3_DashboardScreen();
			finishActivity();
		}
		
		@Override
		public void onOperationFailed(HttpManager.HttpRequest request, Exception e)
		{
			super.onOperationFailed(request, e);
			
			// Only server faults are sorted by type; any other exception goes straight to the
			// connectivity dialog at the end.
			if(e instanceof BaseServerResponseListener.ServerFaultException)
			{
				BaseServerResponseListener.ServerErrorMessages errorType = ((BaseServerResponseListener.ServerFaultException) e).getErrorType();
				
				// A sign-up with an existing email is redirected to sign-in with that email
				// pre-filled, and the return skips the connectivity dialog.
				if(errorType == BaseServerResponseListener.ServerErrorMessages.UserAlreadyExists)
				{
					toastLong(R.string.SignUp__UserExists);
					MyPermissionsApplication.openV3_SignInScreen(emailEditor.getText().toString());
					finishActivity();
					return;
				}
				else if (errorType == BaseServerResponseListener.ServerErrorMessages.WrongPassword)
				{
					// View changes are posted to the UI handler. The return after this post means
					// a wrong password shows field errors instead of the connectivity dialog.
					getUI_Handler().post(new Runnable() 
					{
						@Override
						public void run() 
						{
							markEmailPaterrenError(true);
							markPasswordEditorError(passwordEditor, true);
							
							repeatPasswordError.setVisibility(View.VISIBLE);
							
							dismissDialog();
						}
					});
					return;
				}
				else 
				{
					// Other server faults dismiss the progress dialog here and then fall through
					// to the connectivity dialog.
					getUI_Handler().post(new Runnable() 
					{
						@Override
						public void run() 
						{
							dismissDialog();
						}
					});
				}
			}
			
			openServerConnectivityErrorDialog(EmptyRunnable, null);
		}
		
	};
	
	/**
	 * screenLabel is stored but not read in this class.
	 */
	protected TourSignInBaseFragment(String screenLabel, int includeLayoutId, int titleId, int screenExtraLinkId, int screenButtonId) {
		super(R.layout.v3_fragment_layout__login_wrapper_screen);
		
		this.screenLabel =  screenLabel;
		this.includeLayoutId =  includeLayoutId;
		this.titleId =  titleId;
		this.screenExtraLinkId = screenExtraLinkId;
		this.actionButtonId = screenButtonId;
	}
	
	// ---------------------- LIFE CYCLE  --------------------------------------
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (checkCloseCondition()) {
            finishActivity();
		}
	}
	
	/**
	 * Order matters: with ||, once the need-to-reset check returns true the was-reset check is not
	 * evaluated, so at most one of their overridden side effects runs per call. Otherwise the
	 * screen closes only for a non-anonymous session.
	 */
	protected boolean checkCloseCondition() 
	{
		return checkNeedToResetPasswordCondition() || checkWasPasswordResetCondition()
				|| ((preferencesManager.getSessionId() != null) && !preferencesManager.isAnonymouseSignIn());
	}
	
	protected boolean checkWasPasswordResetCondition() 
	{
		return preferencesManager.wasPasswordReset();
	}

	protected boolean checkNeedToResetPasswordCondition() 
	{
		return preferencesManager.resetPasswordGuid() != null;
	}

	@Override
	public void onViewCreated(View view) 
	{
		super.onViewCreated(view);
		
		userManager = application.getManager(UserManager.class);
		
		layout = (LinearLayout) view.findViewById(R.id.SigninBody);
		titleView = (TextView) view.findViewById(R.id.ScreenTitle);
		
		Context applicationContext = getActivity().getApplicationContext();
		LayoutInflater layoutInflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated subclass layout may lack some fields, so every view found below can be null
		// and is checked before use.
		View layoutToAdd = layoutInflater.inflate(includeLayoutId, null);
		
		layout.addView(layoutToAdd);
		titleView.setText(titleId);
		
		screenExtraLink = (TextView) layoutToAdd.findViewById(screenExtraLinkId);
		actionButton = (TextView) layoutToAdd.findViewById(actionButtonId);
		
		emailEditor = (EditText) layoutToAdd.findViewById(R.id.EmailSigninField);
		emailError  = (TextView) layoutToAdd.findViewById(R.id.EmailError);
		
		passwordEditor = (EditText) layoutToAdd.findViewById(R.id.PasswordField);
		passwordError  = (TextView) layoutToAdd.findViewById(R.id.PasswordError);
		 
		repeatParsswordEditor = (EditText) layoutToAdd.findViewById(R.id.RepeatPasswordField);
		repeatPasswordError  = (TextView) layoutToAdd.findViewById(R.id.RepeatPasswordError);
		
		if(actionButton != null)
			actionButton.setOnClickListener(this);
		if(screenExtraLink != null)
			screenExtraLink.setOnClickListener(this);
		
		if(emailEditor != null)
		{
			// The email is set before the TextWatcher is added, so a pre-filled address is not
			// validated or marked until the user edits it or leaves the field.
			String email = getActivity().getIntent().getStringExtra(SignInEmail);
			if(email != null)
				emailEditor.setText(email);
			
			emailEditor.setOnFocusChangeListener(this);
			emailEditor.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					validateEmail();
				}
			});
		}
		
		if(passwordEditor != null)
		{
			passwordEditor.setOnFocusChangeListener(this);
			passwordEditor.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					validatePassword();
				}
			});
		}
		
		if(repeatParsswordEditor != null)
		{
			repeatParsswordEditor.setOnFocusChangeListener(this);
			repeatParsswordEditor.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					validateRepeatedPassword();
				}
			});
		}
	}
	
	/**
	 * Does nothing without a session or with an anonymous sign-in. A locally verified email
	 * finishes at once; otherwise the server is asked, and its answer is saved and applied on the
	 * UI handler.
	 */
	protected void performAuthenticationCheck() 
	{
		if((preferencesManager.getSessionId() == null) || preferencesManager.isAnonymouseSignIn())
			return;
		
		if (preferencesManager.isEmailVerified()) 
		{
			userHasBeenAuthenticated();
		} 
		else 
		{
			userManager.isAuthenticated(new ServerResponseListener() 
			{
				@Override
				protected void processServerResponseOk(GeneralResponseBean response) 
				{
					boolean authenticated = response.isVerified();
					handleAuthenticationResult(authenticated);
					preferencesManager.setEmailVerified(authenticated);
				}
			});
		}
	}
	
	private void handleAuthenticationResult(final boolean  authenticated) 
	{
		getUI_Handler().post(new Runnable() {
			
			@Override
			public void run() 
			{
				if (authenticated) 
				{
					userHasBeenAuthenticated();
				} 
				else 
				{
					userIsNotAuthenticate();
				}
			}
		});
	}
	
	protected void userIsNotAuthenticate() {}
	protected void userHasBeenAuthenticated() 
	{
		finishActivity();
	}
	
	// ---------------------- EDITOR VALIDATION --------------------------------------	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// Validation runs only when a field loses focus, chosen by its view id.
		if(!hasFocus)
		{
			switch (v.getId()) 
			{
			case R.id.EmailSigninField:
				validateEmail();
				break;
				
			case R.id.PasswordField:
				validatePassword();
				break;
				
			case R.id.RepeatPasswordField:
				validateRepeatedPassword();
				break;
			}
		}
		
	}
	
	protected boolean validatePassword() 
	{
		String original = passwordEditor.getText().toString();
		// Anything under 5 characters fails: "abcd" is an error, "abcde" passes.
		boolean error = original.length() < 5;
		markPasswordEditorError(passwordEditor, error);
		return !error;
	}
	
	protected boolean validateRepeatedPassword() 
	{
		String original = passwordEditor.getText().toString();
		String repeated = repeatParsswordEditor.getText().toString();
		// Fails when the two fields differ or the repeat is under 5 characters, so "abc" typed
		// twice still fails.
		boolean error = !original.equals(repeated) || (repeated.length() < 5);
		
		markPasswordEditorError(repeatParsswordEditor, error);
		repeatPasswordError.setVisibility(error ? View.VISIBLE : View.GONE);
		
		return !error;
	}
	
	protected boolean validateEmail() 
	{
		Pattern pattern = Pattern.compile(EmailRegex);
		Matcher matcher = pattern.matcher(emailEditor.getText().toString());
		boolean error = !matcher.find();
		
		markEmailPaterrenError(error);
		
		return !error;
	}
	
	/**
	 * Marks the email field red or green and swaps its left icon to match.
	 */
	protected void markEmailPaterrenError(boolean error) 
	{
		setErrorEditor(emailEditor, error);
		emailEditor.setCompoundDrawablesWithIntrinsicBounds (error ? R.drawable.signin_icons__email_error : R.drawable.signin_icons__email, 0, 0, 0);
	}
	
	protected void markPasswordEditorError(EditText passwordEditor, boolean error) 
	{
		setErrorEditor(passwordEditor, error);
		passwordEditor.setCompoundDrawablesWithIntrinsicBounds (error ? R.drawable.signin_icons__password_error : R.drawable.signin_icons__password, 0, 0, 0);
	}
	
	private void setErrorEditor(EditText editor, boolean error) 
	{
		editor.setBackgroundResource(error ? R.drawable.editor_background__red_rectangle : R.drawable.editor_background__green_rectangle);
	}
	
}
