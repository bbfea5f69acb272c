/*
 * Fragment for one tutorial page whose layout is set from a TutorialPage before it is shown. If
 * that layout contains a scan button, tapping it logs tutorial completion and calls the tutorial's
 * startAndroidScan.
 */
package com.syvatro.mypermissions.v3.ui.fragments.tour;

import android.view.View;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ViewPager;

public class FragmentV3_TutorialPage extends FragmentV3_ViewPager {

    private View button;

	public FragmentV3_TutorialPage() {
		// -1 is a placeholder; setPage replaces it with the page's real layout id.
		super(-1);
	}

	public void setPage(FragmentV3_Tutorial.TutorialPage page) {
		setLayoutId(page.layoutId);
	}

	public void dispose() {
	}

	@Override
	protected void onPostCreated(View view) {
		super.onPostCreated(view);

        button = view.findViewById(R.id.ScanNowButton);
		// Only layouts that include ScanNowButton get the click handler; other pages skip it.
		if (button != null)
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendView("/Tutorial/Completed");
					final FragmentV3_Tutorial tutorial = getFragmentByType(FragmentV3_Tutorial.class);
					tutorial.startAndroidScan();
				}
			});
	}

	@Override
	public void onPageFocused(boolean value) {
	}
}
