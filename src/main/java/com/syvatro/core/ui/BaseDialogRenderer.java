package com.syvatro.core.ui;

import android.os.Bundle;
import android.view.View;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.utils.Tools;

/**
 * Renders the dialog content from its data Bundle. It must have a constructor that
 * Tools.createNewInstance can call, because BaseDialogFragment builds it by class name.
 */
public abstract class BaseDialogRenderer extends GenericRecylerAdapter.ItemRenderer<Bundle> 
implements IntentKeys, View.OnClickListener {

	final String screenName;
	private int dialogId = -1;

	/**
	 * when set, takes precedence over the value in the dialog data
	 */
	private Boolean cancellable;
	protected BaseDialogFragment dialogFragment;

	protected BaseDialogRenderer(int resId, String screenName) {
		super(resId);
		this.screenName = screenName;
	}

	protected BaseDialogRenderer(int resId, int dialogId, String screenName) {
		this(resId, screenName);
		this.dialogId = dialogId;
	}

	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	/**
	 * Render the view with the given data
	 * 
	 * @param dialogData data bundle, which contains the dialog id and the text
	 * if any
	 */
	@Override
	protected final void render(Bundle dialogData) {
		// A value set through setCancellable wins. Otherwise the value comes from the bundle, and
		// dialogs are not cancellable by default.
		if (cancellable == null) {
			this.cancellable = dialogData.getBoolean("Key_GeneralDialog_Cancellable", false);
		}
		// A bundle value replaces the dialogId passed to the constructor. A missing key keeps it.
		this.dialogId = dialogData.getInt("Key_GeneralDialog_Type", dialogId);
		Tools.MUST_NEVER_HAPPEN(-1, dialogId, "dialog Id was not set");

		renderImpl(dialogData);
	}

	protected abstract void renderImpl(Bundle dialogData);

	@Override
	public void onClick(View v) {
		// The clicked view's id becomes the button type passed to listeners.
		int id = v.getId();
		dismissDialog(id);		
	}

	protected final void dispatchButtonEvent(final int buttonType) {
		dispatchEvent(BaseDialogFragment.OnDialogButtonClickListener.class, new Processor<BaseDialogFragment.OnDialogButtonClickListener>() {
			public void process(BaseDialogFragment.OnDialogButtonClickListener object) {
				object.onDialogButtonClicked(dialogId, buttonType);
			}
		});
	}
	
	public boolean cancelDialog() {
		// If render has not run and setCancellable was never called, cancellable is still null and
		// unboxing throws NullPointerException.
		if (!cancellable) return false;
		// -1 as the button type marks a cancel rather than a button press.
		dismissDialog(-1);
		return true;
	}

	protected final void dismissDialog(int buttonType) {
		dialogFragment.animateOut(buttonType);
	}

	public void setDialogFragment(BaseDialogFragment baseDialogFragment) {
		this.dialogFragment = baseDialogFragment;
	}

	public BaseDialogFragment getDialogFragment() {
		return dialogFragment;
	}

    @Override
    protected boolean addToParent() {
        return true;
    }
}
