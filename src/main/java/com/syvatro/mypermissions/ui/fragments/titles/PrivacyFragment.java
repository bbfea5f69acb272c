/*
 * Title bar whose text is the PrivacyTitle__InfoText string formatted with the display name of the
 * fragment's inherited service.
 */
package com.syvatro.mypermissions.ui.fragments.titles;

import android.view.View;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.ServiceBasedFragment;

public final class PrivacyFragment extends ServiceBasedFragment {
	public PrivacyFragment() {
		super(R.layout.fragment_title__privacy_bar);
	}

	@Override
	protected void onFragmentReady(View view) {
		TextView privacyText = (TextView) view.findViewById(R.id.PrivacyText);
		privacyText.setText(getString(R.string.PrivacyTitle__InfoText, service.getDisplayName()));
	}
}
