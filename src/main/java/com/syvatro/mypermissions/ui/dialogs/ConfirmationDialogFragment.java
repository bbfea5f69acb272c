package com.syvatro.mypermissions.ui.dialogs;

import android.os.Bundle;
import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

/**
 * Simple dialog with Yes / No buttons used for asking something from the user
 * and then allowing him to make his choice.
 * 
 * Notice that setting button ID's to -1 will cause that item not to
 * appear.
 * 
 */
public class ConfirmationDialogFragment extends MyPermissionsFragment
		implements View.OnClickListener {

	protected FontableTextView title;
	protected FontableTextView body;
	protected FontableTextView yesButton;
	protected FontableTextView noButton;

	private int titleId;
	private int bodyId;
	/**
	 * These defaults are always overwritten by the constructor; -1 passed for a button hides it
	 * instead of setting its text.
	 */
	private int yesButtonId = R.id.Confirmation_YesButton;
	private int noButtonId = R.id.Confirmation_NoButton;
	private ConfirmationDialogListener listener;
	private boolean cancelable = true;

	/**
	 * Basic dialog box
	 * 
	 * @param titleId
	 * @param bodyId
	 * @param yesButton
	 * @param noButtonId
	 */
	public ConfirmationDialogFragment(int titleId, int bodyId, int yesButton,
			int noButtonId) {
		super(R.layout.fragment_dialog__confirmation);

		this.titleId = titleId;
		this.bodyId = bodyId;
		this.yesButtonId = yesButton;
		this.noButtonId = noButtonId;
	}

	protected void setTitleBG_Color(int colorResourceId) {
		title.setBackgroundResource(colorResourceId);
	}

	public void setListener(ConfirmationDialogListener listener) {
		this.listener = listener;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		// Init UI components:

		title = (FontableTextView) view.findViewById(R.id.Confirmation_Title);
		body = (FontableTextView) view.findViewById(R.id.Confirmation_Body);
		yesButton = (FontableTextView) view
				.findViewById(R.id.Confirmation_YesButton);
		noButton = (FontableTextView) view
				.findViewById(R.id.Confirmation_NoButton);

		// Title and body ids must be valid string resources; only the two buttons accept -1.
		title.setText(titleId);
		body.setText(bodyId);

		if (yesButtonId == -1) {
			yesButton.setVisibility(View.GONE);
		} else {
			yesButton.setText(yesButtonId);
		}

		if (noButtonId == -1) {
			noButton.setVisibility(View.GONE);
		} else {
			noButton.setText(noButtonId);
		}

		// Listeners are attached even to hidden buttons, and onClick dispatches on the layout view
		// ids, not on the string ids held in the fields.
		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);

		// Hook for subclasses, run after the default title, body and buttons are set so it can
		// override them.
		renderFurther();
	}

	protected void renderFurther() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Confirmation_YesButton:
			// A listener must be set before any click or back press, since it is called without a
			// null check.
			listener.onConfimationDialog(true);
			finishActivity();
			break;

		case R.id.Confirmation_NoButton:
			// No break: control falls into the default case, which only breaks, so the effect is
			// the same.
			listener.onConfimationDialog(false);
			finishActivity();

		default:
			break;
		}
	}

	@Override
	public boolean onBackPressed() {

		// Consuming the back press keeps a non-cancelable dialog open without notifying the
		// listener.
		if (!cancelable)
			return true;

		listener.onCanceled(false);

		return super.onBackPressed();
	}

	/**
	 * Listener for a Dialog box, the dialog box has 3 states: Confirmed,
	 * Rejected, Canceled
	 * 
	 */
	public interface ConfirmationDialogListener {
		public void onConfimationDialog(boolean confirmed);

		public void onCanceled(boolean butPressedForBackToHappen);
	}
}
