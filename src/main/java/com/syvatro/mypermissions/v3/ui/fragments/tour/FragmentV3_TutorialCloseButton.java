/*
 * Skip button over the tutorial. A tap sends an analytics view naming the page last fully focused,
 * then hands off to the tutorial's startAndroidScan. The tutorial calls onFocusChanged to track
 * that page and calls fade while scrolling to change the button's opacity.
 */
package com.syvatro.mypermissions.v3.ui.fragments.tour;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;

public final class FragmentV3_TutorialCloseButton extends MyPermissionsFragment {

	private View skipTutorialButton;
	private int focusedPage;

	public FragmentV3_TutorialCloseButton() {
        super(R.layout.v3_fragment_layout__tutorial_skip);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		this.skipTutorialButton = view
				.findViewById(R.id.TutorialSkipButton);
		this.skipTutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendView("/Tutorial/Skip/page" + focusedPage);
				final FragmentV3_Tutorial tutorial = getFragmentByType(FragmentV3_Tutorial.class);
				tutorial.startAndroidScan();
			}
		});

	}

	final void onFocusChanged(int pageIndex, boolean fullyFocused) {
		// Only focus gains are recorded, so focusedPage always holds the latest selected page for
		// the analytics path.
		if (fullyFocused) {
			focusedPage = pageIndex;
		}
	}

	public void fade(float alpha) {
		// Below API 11 View.setAlpha does not exist. A zero-duration AlphaAnimation with fillAfter
		// holds the alpha instead.
		if (Build.VERSION.SDK_INT < 11) {
			final AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(0);
			anim.setFillAfter(true);

			skipTutorialButton.startAnimation(anim);
		} else
            skipTutorialButton.setAlpha(alpha);
	}
}
