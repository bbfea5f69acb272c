/*
 * Row of tutorial progress dots, one image per page. The dots are built once, either by
 * onViewCreated with five dots or by the tutorial's setTabsCount call, whichever comes first. The
 * tutorial then calls onFocusChanged to swap a dot between its focused and unfocused drawable, and
 * calls fade while scrolling to change the row's opacity.
 */
package com.syvatro.mypermissions.v3.ui.fragments.tour;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;

public final class FragmentV3_TutorialProgress extends MyPermissionsFragment {

	private LinearLayout nodesLayout;
	private ImageView[] indicators;
	private boolean showing = true;

	public FragmentV3_TutorialProgress() {
        super(R.layout.v3_fragment_layout__tutorial_progress);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

        this.nodesLayout = (LinearLayout) view
                .findViewById(R.id.TutorialProgressIndicators);

		// Builds five dots as soon as the view exists; a later setTabsCount from the tutorial is
		// then ignored.
		setTabsCount(5);
	}

	public void setTabsCount(int count) {
		// Guard so dots are added only once. Indexes passed to onFocusChanged must be below the
		// count used here, or the array lookup fails.
		if (indicators == null) {
			indicators = new ImageView[count];
			for (int i = 0; i < count; i++) {
				indicators[i] = new ImageView(getActivity());
				final int size = getResources().getDimensionPixelSize(R.dimen.Tutorial_ProgressIndicatorSize);
				final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						size, size);
				// The margin is 4 raw pixels, not scaled by density.
				layoutParams.rightMargin = 4;
				nodesLayout.addView(indicators[i], layoutParams);
				// Every dot starts in the unfocused drawable until the tutorial focuses one.
				onFocusChanged(i, false);
			}
		}
	}

	final void onFocusChanged(int pageIndex, boolean fullyFocused) {
		indicators[pageIndex]
				.setImageResource(fullyFocused ? R.drawable.tutorial_progress_page_focus_indicator
						: R.drawable.tutorial_progress_page_not_focus_indicator);
	}

	public void fade(float alpha) {
		// On API levels below 11 a zero-duration, fill-after AlphaAnimation stands in for
		// setAlpha.
		if (Build.VERSION.SDK_INT < 11) {
			final AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
			anim.setDuration(0);
			anim.setFillAfter(true);

			nodesLayout.startAnimation(anim);
		} else
            nodesLayout.setAlpha(alpha);
	}

}
