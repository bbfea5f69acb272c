/*
 * Sign-in variant of the tour form: it plugs the sign-in layout, title and button ids into the
 * base fragment and adds a forgot-password link. A click on the sign-in button validates email and
 * password and sends them to UserManager.signInUser with the shared response listener. On resume
 * it may first redirect to the reset-password screen, then checks whether a stored session is
 * already authenticated and closes if so.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;

public final class TourSignInFragment extends TourSignInBaseFragment {
    private View forgotYourPasswordView;

    public TourSignInFragment() {
        super("SIGN_IN", R.layout.v3_signin_layout__signin, R.string.SignInTitle__SignIn, R.id.RedirectToSignUp, R.id.SignInButton);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        forgotYourPasswordView = view.findViewById(R.id.ForgotYourPassword);
        forgotYourPasswordView.setOnClickListener(this);
        // The debug account fills the form only when the email field is still empty, so an address
        // passed in the intent wins.
        if (application.getBL_Manager().isDebugSimulation() && emailEditor.getText().toString().length() <= 0) {
            emailEditor.setText(DEBUG_Email);
            passwordEditor.setText(DEBUG_Password);
        }
    }

    public void onResume() {
        super.onResume();
        performAuthenticationCheck();
        hideKeyboard();
    }

    protected boolean checkWasPasswordResetCondition() {
        // Returning false keeps the base close check from treating a finished password reset as a
        // reason to close sign-in.
        return false; // sign in stays open after a password reset
    }

    protected boolean checkNeedToResetPasswordCondition() {
        if (super.checkNeedToResetPasswordCondition()) {
            // The stored reset guid is passed on and then cleared, so the reset screen opens only
            // once rather than on every resume.
            MyPermissionsApplication.openV3_ResetPasswordScreen(preferencesManager.resetPasswordGuid());
            preferencesManager.setNeedToResetPassword(null);
            return true;
        }
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.RedirectToSignUp:
                sendEvent("NAVIGATION", "GOTO_SIGN_UP", "", 1L);
                // The typed email is carried over so the sign-up screen starts with it.
                MyPermissionsApplication.openV3_SignUpScreen(emailEditor.getText().toString());
                finishActivity(2000);
                break;

            case R.id.ForgotYourPassword:
                sendEvent("NAVIGATION", "GOTO_SIGN_UP", "", 1L);
                MyPermissionsApplication.openV3_PasswordRecoveryScreen(emailEditor.getText().toString());
                break;

            case R.id.SignInButton:
                validateContentBeforeSignIn();
                break;
        }
    }

    protected boolean validateEmail() {
        boolean valid = super.validateEmail();
        emailError.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    protected boolean validatePassword() {
        boolean valid = super.validatePassword();
        passwordError.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    protected boolean validateRepeatedPassword() {
        return super.validateRepeatedPassword();
    }

    private void validateContentBeforeSignIn() {
        boolean valid = true;

        valid &= validateEmail();

        // Non-short-circuit & makes validatePassword run even when the email is invalid, so both
        // fields show their errors at once.
        if (valid & validatePassword()) {
            toastDebug("Send SIGN IN request to server!!!");
            String email = emailEditor.getText().toString();
            String password = passwordEditor.getText().toString();
            showGaugeDialog(getString(R.string.GuageDialogText__SigningIn));
            userManager.signInUser(email, password, signToServerListener);
        }
    }
}
