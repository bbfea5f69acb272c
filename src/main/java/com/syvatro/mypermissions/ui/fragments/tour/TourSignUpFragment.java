/*
 * Sign-up variant of the tour form: it supplies the sign-up layout and ids, validates email,
 * password and a repeated password, and calls UserManager.signUpUser with the shared response
 * listener. Its reset overrides redirect elsewhere: a pending reset guid opens the reset-password
 * screen, and a finished reset sends the user to sign-in with the typed email. Each redirect
 * clears its stored flag so it fires once, and the base onResume then closes this screen.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;

public final class TourSignUpFragment extends TourSignInBaseFragment {
    public TourSignUpFragment() {
        super("SIGN_UP", R.layout.v3_signin_layout__signup, R.string.SignInTitle__SignUp, R.id.RedirectToSignIn, R.id.SignUpForFreeButton);
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        if (application.getBL_Manager().isDebugSimulation() && emailEditor.getText().toString().length() <= 0) {
            emailEditor.setText(DEBUG_Email);
            passwordEditor.setText(DEBUG_Password);
            // The repeat field gets the same value so the debug form passes the match check.
            repeatParsswordEditor.setText(DEBUG_Password);
        }
    }

    public void onResume() {
        super.onResume();
        performAuthenticationCheck();
    }

    protected boolean checkWasPasswordResetCondition() {
        if (super.checkWasPasswordResetCondition()) {
            // Opens sign-in with the current email and clears the flag, so the redirect fires once
            // per reset.
            MyPermissionsApplication.openV3_SignInScreen(emailEditor.getText().toString());
            preferencesManager.setPasswordWasReset(false);
            return true;
        }
        return false;
    }

    protected boolean checkNeedToResetPasswordCondition() {
        if (super.checkNeedToResetPasswordCondition()) {
            MyPermissionsApplication.openV3_ResetPasswordScreen(preferencesManager.resetPasswordGuid());
            preferencesManager.setNeedToResetPassword(null);
            return true;
        }
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.SignUpForFreeButton:
                validateContentBeforeSignUp();
                break;

            case R.id.RedirectToSignIn:
                sendEvent("NAVIGATION", "GOTO_SIGN_IN", "", 1L);
                openSignInScreen();
                break;
        }

    }

    private void openSignInScreen() {
        MyPermissionsApplication.openV3_SignInScreen(emailEditor.getText().toString());
        finishActivity(2000);
    }

    protected boolean validateEmail() {
        boolean valid = super.validateEmail();
        emailError.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    protected boolean validatePassword() {
        boolean valid = super.validatePassword();

        // Re-checks the repeat field whenever the first password is validated, so editing the
        // first field updates the match marker too.
        validateRepeatedPassword();

        passwordError.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    protected boolean validateRepeatedPassword() {
        boolean valid = super.validateRepeatedPassword();
        // Overrides the base visibility setting with the same rule, keeping the label in step with
        // the returned result.
        repeatPasswordError.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

    private void validateContentBeforeSignUp() {
        boolean valid = true;

        // The &= steps and the final & all evaluate, so every field shows its error state even
        // when an earlier one fails; the repeat check runs twice because validatePassword also
        // calls it.
        valid &= validateEmail();
        valid &= validatePassword();

        if (valid & validateRepeatedPassword()) {
            toastDebug("Send SIGN UP request to server!!!");
            String email = emailEditor.getText().toString();
            String password = passwordEditor.getText().toString();
            showGaugeDialog(getString(R.string.GuageDialogText__SigningUp));
            // If the email is taken, the shared listener turns this into a redirect to sign-in.
            userManager.signUpUser(email, password, signToServerListener);
        }
    }
}
