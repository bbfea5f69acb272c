/*
 * Shows a dialog whose content comes from a BaseDialogRenderer subclass. The renderer's class name
 * and data bundle are stored in the fragment arguments, so onViewCreated can rebuild the renderer
 * by reflection, link it to this fragment, inflate its view into the wrapper and render the data.
 * Back presses and taps outside the wrapper go to the renderer's cancelDialog. A button press or a
 * cancel calls animateOut, which fades the view out, pops the back stack and then has the renderer
 * dispatch the button event.
 */
package com.syvatro.core.ui;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.exceptions.MustNeverHappenException;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.utils.Tools;

public class BaseDialogFragment extends BaseFragment implements IntentKeys {

	/**
	 * type: String (class name of the DialogRenderer)
	 */
	private static final String KEY_RendererType = "KEY_RendererType";
	/**
	 * type: Bundle<br>
	 */
	private static final String KEY_DialogDataBundle = "KEY_DialogDataBundle";

	private BaseDialogRenderer dialogRenderer;

	protected CardView dialogCard;

	public BaseDialogFragment() {
		super(R.layout.base_fragment_dialog, null);
	}

	/**
	 * Only the renderer's class name and the data bundle are stored, so the fragment can be
	 * rebuilt from its arguments alone.
	 */
	public BaseDialogFragment(Class<? extends BaseDialogRenderer> dialogRendererClass, Bundle dataBundle) {
		super(R.layout.base_fragment_dialog, null);
		Bundle args = new Bundle();
		args.putString(KEY_RendererType, dialogRendererClass.getName());
		args.putBundle(KEY_DialogDataBundle, dataBundle);
		setArguments(args);		
	}

	public BaseDialogFragment(Class<? extends BaseDialogRenderer> dialogRendererClass) {
		this(dialogRendererClass, new Bundle());
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		
		// DYNAMIC SETTINGS
		dialogCard = (CardView) view.findViewById(R.id.DialogCard);
		
		Bundle fragmentArguments = getArguments();
		String dialogRendererType = fragmentArguments.getString(KEY_RendererType);
		Bundle dialogDataBundle = fragmentArguments.getBundle(KEY_DialogDataBundle);
		try {
			// The renderer is loaded by name and created through Tools.createNewInstance. The cast
			// holds for names set by the constructors, which accept only BaseDialogRenderer
			// subclasses.
			Class<?> rendererClass = getClass().getClassLoader().loadClass(dialogRendererType);
			Object newInstance = Tools.createNewInstance(rendererClass);
			dialogRenderer = (BaseDialogRenderer)newInstance;
		} catch (ClassNotFoundException e) {
			throw new MustNeverHappenException("NO CLASS??", e);
		}

		// This link must be set before rendering, because the renderer dismisses the dialog by
		// calling animateOut on this fragment.
		dialogRenderer.setDialogFragment(this);

		LayoutInflater inflater = this.getLayoutInflater(null);
		ViewGroup containerView = (ViewGroup) view.findViewById(R.id.DialogWrapper);
		// consume clicks so they don't reach the background
		containerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { }
		});		

		dialogRenderer._createView(containerView, inflater);
		dialogRenderer.setItem(dialogDataBundle);
		dialogRenderer.render();

		// The wrapper consumes its own clicks, so this fires for taps outside it. Releasing the
		// finger counts as back, and returning true consumes every touch event.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onBackPressed();
				}
				return true;
			}
		});		


		android.view.animation.Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.v4_fade_in);
		fade.setDuration(300);
		view.startAnimation(fade);

		if (dialogRenderer.screenName!=null) {
			sendView(dialogRenderer.screenName);			
		}
	}

	@Override
	protected boolean onBackPressed() {
		// The result of cancelDialog is ignored and true is returned anyway, so a dialog that is
		// not cancellable still swallows the back press.
		dialogRenderer.cancelDialog();
		return true;
	}

	public interface OnDialogButtonClickListener {

		void onDialogButtonClicked(int dialogType, int buttonType);
	}

	public void animateOut(int whichButtonWasPressed) {
		android.view.animation.Animation fade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.v4_fade_out);
		final int fWhichButtonWasPressed = whichButtonWasPressed;
		fade.setAnimationListener(new AnimationListenerImpl() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The fragment is popped before the event is dispatched, so listeners run after
				// the dialog is gone. A cancel arrives here as -1.
				baseActivity.getSupportFragmentManager().popBackStackImmediate();
				dialogRenderer.dispatchButtonEvent(fWhichButtonWasPressed);

			}
		});		
		fade.setDuration(300);
		getRootView().startAnimation(fade);
	}

	public void setBackgroundColor(int color) {
		dialogCard.setCardBackgroundColor(color);
	}

	public void setElevation(float v) {
		dialogCard.setCardElevation(v);
	}

	/**
	 * Makes the card fill its parent with no margins and no elevation.
	 */
	public void fullScreen() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);
		params.setMargins(0, 0, 0, 0);
		dialogCard.setLayoutParams(params);
		dialogCard.setUseCompatPadding(true);
		dialogCard.setCardElevation(0f);
		dialogCard.setMaxCardElevation(0f);
	}

}
