/*
 * Lets the user submit an email address for the Family Hub feature. The send button and the
 * keyboard's send action both validate the text, and a valid address goes to the server through
 * ServerAPIManager. On success a toast is shown and the screen closes itself with a delayed back
 * press. On failure an error toast is shown and the screen stays open. While the fragment is
 * resumed, the window pans instead of resizing for the keyboard.
 */
package com.syvatro.mypermissions.v4.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;

public class FragmentV4_FamilyHubBait extends MPBaseFragment {

	private EditText emailField;

	public FragmentV4_FamilyHubBait() {
		super(R.layout.v4_fragment__family_hub_bait, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_FamilyHub,
		    "/v4/PM/FamilyHubBait");
	}

	@Override
	protected void onViewCreated(View inflatedView) {
		super.onViewCreated(inflatedView);

		emailField = (EditText) inflatedView.findViewById(R.id.EmailField);

		inflatedView.findViewById(R.id.Send_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFamilyHubBait(emailField.getText().toString());
			}
		});

		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				final String email = v.getText().toString();
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEND:
						// Returns false for an invalid address so the editor action is not
						// consumed; other action ids are left unconsumed the same way.
						return sendFamilyHubBait(email);
				}
				return false;
			}
		});

	}

	private boolean sendFamilyHubBait(String email) {
		String emailRegex = "^[^@\\n\\s]{2,}?@[^@\\n\\s]{2,}?\\.[^@\\n\\s]{2,}$";
		if (!email.matches(emailRegex)) {
			toast(Toast.LENGTH_LONG, R.string.V4_Toast__NotAValidEmail);
			return false;
		}

		hideKeyboard();
		sendView("/v4/PM/FamilyHubBait/SentEmail");

		getManager(ServerAPIManager.class).sendFamilyHubBait(email, new HttpResponseListener<String>(String.class) {
			@Override
			public void onError(HttpRequest request) {
				toast(Toast.LENGTH_LONG, R.string.V4_Toast__UnexpectedError);
			}

			@Override
			public void onRequestCompleted(String responseBody) {
				toast(Toast.LENGTH_LONG, R.string.V4_Toast__Submitted);
				postOnUI(new Runnable() {
					@Override
					public void run() {
						// Closes the screen with a back press, posted with a delay of 300 rather
						// than run at once.
						baseActivity.onBackPressed();
					}
				}, 300);
			}
		});

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pans rather than resizes while this screen is shown; onPause sets resize mode back.
		baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onPause() {
		super.onPause();
		baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
