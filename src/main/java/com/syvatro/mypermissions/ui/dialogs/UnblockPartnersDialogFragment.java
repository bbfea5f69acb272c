/*
 * Single-button confirmation for unblocking partners that reports its outcome as an activity
 * result. Passing -1 hides the yes button, leaving the confirm-labelled no button, whose false
 * answer sets RESULT_OK. The result is preset to RESULT_CANCELED when the view is created, so any
 * other exit reports a cancel.
 */
package com.syvatro.mypermissions.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.syvatro.mypermissions.R;

public class UnblockPartnersDialogFragment extends ConfirmationDialogFragment
		implements ConfirmationDialogFragment.ConfirmationDialogListener {

	public UnblockPartnersDialogFragment() {
		super(R.string.UnblockPartnersDialog_Title,
				R.string.UnblockPartnersDialog_Body, -1,
				R.string.UnblockPartnersDialog_Confirm);
		setListener(this);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		title.setBackgroundColor(0xFF78807F);
		title.setGravity(Gravity.CENTER_HORIZONTAL);

		getActivity().setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onCanceled(boolean butPressedForBackToHappen) {
		getActivity().setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public boolean onBackPressed() {
		finishActivity();
		// The base back handler still runs after finishing; with the default cancelable flag it
		// calls onCanceled here, which sets the result to RESULT_CANCELED again.
		return super.onBackPressed();
	}

	@Override
	protected void renderFurther() {
	}

	@Override
	public void onConfimationDialog(boolean confirmed) {
		if (!confirmed) {
			getActivity().setResult(Activity.RESULT_OK);
		}
		finishActivity();
	}
}
