/*
 * Screen that explains APK crowd sourcing. Its text scrolls inside its own view, taps on the
 * background are consumed, and the confirm button closes the screen by going back.
 */
package com.syvatro.mypermissions.v4.ui.apkCrowdSourcing;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;

public class FragmentV4_ApkCrowdSourcingExplained extends MPBaseFragment {

	public FragmentV4_ApkCrowdSourcingExplained() {
		super(R.layout.v4_fragment__apk_crowdsourcing_explained, AppTheme.Permissions, MenuType.Back, R.string.V4_MenuItem_ApkCrowdSourcing, "/v4/PM/ApkCrowdSourcing/Explained");
	}

	@Override
	protected void onViewCreated(View inflatedView) {
		TextView apkCrowdSourcingExplained = (TextView) inflatedView.findViewById(R.id.ApkCrowdSourcing_Explained);
		// Lets the TextView scroll its own content when the text is longer than the view.
		apkCrowdSourcingExplained.setMovementMethod(new ScrollingMovementMethod());

		// A listener on the root makes it clickable, so touches stop here instead of passing to
		// whatever lies behind it.
		inflatedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// do nothing
			}
		});

		inflatedView.findViewById(R.id.GotIt_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseActivity.onBackPressed();
			}
		});
	}
}
