/*
 * Title bar with a back button, an optional help button and a title that replaces the brand logo
 * once set. The title comes from intent extras at creation or from setTitle later. Back calls the
 * close listener if one is set, otherwise it finishes the activity. setupHeaderForGroup picks the
 * header icon and colours the bar red when any shown group has pending apps and green otherwise.
 * The nullable hasPending records whether that setup has run, which chooses between setting the
 * colour at once or animating it in, and picks the help icon's colour.
 */
package com.syvatro.mypermissions.ui.fragments.titles;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;

public final class TitleBackFragment extends MyPermissionsFragment implements View.OnClickListener {

	public static final String ExtraKey_TitleId = "TitleBackFragment INT";
	public static final String ExtraKey_TitleString = "TitleBackFragment STRING";

	public TitleBackFragment()
	{
		super(R.layout.v3_fragment_layout__back_title_bar);
	}
	
	// =========================================================//
	// ------------ START OF HELP BUTTON ACTION --------------//
	// =========================================================//
	private Runnable helpAction;

	public void setHelpAction(Runnable runnable) {
		helpAction = runnable;
	}
	// =========================================================//
	// ------------------ END OF HELP BUTTON ACTION  ---------------------//
	// =========================================================//

	// ======================================================================//
	// ------------------------- START OF UI COMPONENTS  ---------------------//
	// ======================================================================//
	private View toPreviousScreenLayout;

	private FontableTextView titleView;
	private ImageView barIcon;
	private View mypermissionsTitle;

	private ImageView appHelpImage;
	private View appHelpButtonWrapper;

	private ImageView backButton;

	/**
	 * Overlay that is filled with the new colour and flown in from the right; when the animation
	 * ends it is hidden and the real background takes that colour.
	 */
	private View transitionView;
	
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		appHelpImage = (ImageView) view.findViewById(R.id.HelpAppImage);
		appHelpButtonWrapper = view.findViewById(R.id.HelpAppButtonWrapper);
		transitionView = view.findViewById(R.id.TransitionBG_View);

		appHelpButtonWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (helpAction != null) {
					helpAction.run();
				}
			}
		});

		barIcon =		(ImageView) 	view.findViewById(R.id.BarIcon);
		backButton =	(ImageView) 	view.findViewById(R.id.BackButton);
		
		toPreviousScreenLayout = 		view.findViewById(R.id.ToPreviousScreenButton);
		mypermissionsTitle =			view.findViewById(R.id.MyPermissionsBrand);
		titleView =						(FontableTextView) view.findViewById(R.id.ServiceNameTextView);

		toPreviousScreenLayout.setOnClickListener(this);

		// Resource id first, then the literal string; if neither extra is present the brand view
		// stays visible.
		int titleId = getActivity().getIntent().getIntExtra(ExtraKey_TitleId, -1);
		String serviceName = null;

		if (titleId != -1) {
			serviceName = getString(titleId);
		} else {
			serviceName = getActivity().getIntent().getStringExtra(ExtraKey_TitleString);
		}

		if (serviceName != null) {
			setTitleLabel(serviceName);
		}
	}

	/**
	 * INVISIBLE keeps the brand's space in the layout while the title takes its place.
	 */
	private void setTitleLabel(String title) {
		mypermissionsTitle.setVisibility(View.INVISIBLE);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}

	// ======================================================================//
	// ------------------------- END OF UI COMPONENTS  -----------------------//
	// ======================================================================//

	public final void setTitle(int titleId) {
		setTitleLabel(getString(titleId));
	}

	public final void setTitle(String title) {
		setTitleLabel(title);
	}

	private OnCloseListener closeListener;
	public void setCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so no other id reaches it.
		switch (v.getId()) {
		case R.id.ToPreviousScreenButton:
			if (closeListener!=null) {
				closeListener.onClose();
			} else {
				finishActivity();
			}
			break;
		}
	}

	public void showHelp(boolean show) {
		// Gray icon before setupHeaderForGroup has run, white afterwards to match the coloured
		// header.
		if (hasPending==null) {
			appHelpImage.setImageResource(R.drawable.icon_tab__help_gray_80x80px);
		} else {
			appHelpImage.setImageResource(R.drawable.icon_tab__help_white_80x80px);
		}
		appHelpButtonWrapper.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setupHeaderForGroup(SocialAppsCache.PermissionsGroups[] showingGroups) { 
		// An empty array changes nothing, including hasPending, so the next call is still treated
		// as the first.
		if (showingGroups.length==0) {
			return;
		}
		
		if (showingGroups.length==1) {
			// A single group shows that group's own header icon; two or more show the generic
			// white logo.
			barIcon.setImageResource(showingGroups[0].headerIconId);
		} else {
			barIcon.setImageResource(R.drawable.logo_white_40x40);
		}
		
		boolean hasPendingTemp = false;
		// Stops at the first group with pending apps; for groups with 0, 2 and 5 pending, the loop
		// ends at the second and the colour is red.
		for (int i = 0; i < showingGroups.length; i++) {
			SocialAppsCache.PermissionsGroupCollector permissionsGroup = application.getManager(SocialAppsCache.class).getGroupCollector(showingGroups[i]);
			if (permissionsGroup.getPendingAppsCount()>0) {
				hasPendingTemp = true;
				break;
			}
		}
		
		backButton.setImageResource(R.drawable.icon_header__back_white_30x15px);
		titleView.setTextColor(getResources().getColor(android.R.color.white));
		
		final int bg_Color = getBG_Color(hasPendingTemp);
		
		// On the first setup the colour is applied directly; on later calls it is animated in
		// through transitionView.
		if (hasPending==null) {
			fragmentContentView.setBackgroundColor(bg_Color);
		} else {
			transitionView.setBackgroundColor(bg_Color);
			Animation flyInFromRightAnimation = AnimationUtils.loadAnimation(activity, R.animator.fly_in_from_right);
			flyInFromRightAnimation.setAnimationListener(new AnimationListenerImpl() {
				@Override
				public void onAnimationEnd(Animation animation) {
					fragmentContentView.setBackgroundColor(bg_Color);
					transitionView.setVisibility(View.INVISIBLE);
				}
			});
			transitionView.setAnimation(flyInFromRightAnimation);
			transitionView.startAnimation(flyInFromRightAnimation);
		}

		// Recorded only after the colour is chosen, so the next call animates and showHelp
		// switches to the white icon.
		hasPending = Boolean.valueOf(hasPendingTemp);
	} 

	/**
	 * Null until setupHeaderForGroup runs with a non-empty array, and otherwise the pending result
	 * of its last call.
	 */
	private Boolean hasPending;
	protected int getBG_Color(boolean hasPending) {
		// True gives light red and false gives light green.
		return getResources().getColor(hasPending? R.color.V3_LightRed : R.color.V3_LightGreen);
	}
	
	public static interface OnCloseListener {
		void onClose();
	}
}
