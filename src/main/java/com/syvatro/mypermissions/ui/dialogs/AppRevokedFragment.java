/*
 * Shows a card after a social app has been revoked, looking the app up by the SOCIAL_APP_ID long
 * extra of the hosting activity's intent. onViewCreated loads the app from the social apps
 * database handler, fills in its icon and a name label, and wires two buttons. Close just finishes
 * the activity. Tell-us-why opens the report screen with the revoke origin and then finishes. If
 * no app matches the id, the activity is finished before any view is touched.
 */
package com.syvatro.mypermissions.ui.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.ui.fragments.SocialAppReportFragment;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

/**
 * Dialog that appears when a user revoke one of his social applications
 *
 */
public class AppRevokedFragment extends MyPermissionsFragment {

	private ImageView closeButton;
	private SocialAppBean appBean;
	private ImageView appIcon;
	private TextView removedLabel;
	private FontableTextView tellUsWhyButton;

	public AppRevokedFragment() {
		super(R.layout.fragment_dialog__tell_us_why);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		// Fetching relevant data:

		long DB_ID = getActivity().getIntent().getLongExtra(
				"SOCIAL_APP_ID", -1);

		SocialAppsDB_Handler db_Handler = application.getManager(DB_Manager.class)
				.getSocialAppAlertDB_Handler();

		// The extra defaults to -1 when the intent does not carry it; whatever the lookup returns
		// for that or any unknown id is checked for null just below.
		appBean = db_Handler.getSocialAppBeanBy_DB_ID(DB_ID);

		// Returning here keeps the listeners below, which read appBean, from being attached when
		// there is no app.
		if (appBean == null) {
			finishActivity();
			return;
		}

		// Init UI components:

		closeButton = (ImageView) view.findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		appIcon = (ImageView) view.findViewById(R.id.AppIcon);
		appIcon.setImageBitmap(appBean.getAppIcon());

		removedLabel = (TextView) view.findViewById(R.id.AppRemovedLabel);
		// The string resource is formatted with the app name and then parsed as HTML, so markup in
		// the resource is rendered rather than shown as text.
		removedLabel.setText(Html.fromHtml(getString(
				R.string.AppRevokedDialog_AppRevoked, appBean.getAppName())));

		tellUsWhyButton = (FontableTextView) view
				.findViewById(R.id.TellUsWhyButton);
		tellUsWhyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The report screen is opened first and this dialog is finished after it, so the
				// user is left on the report form.
				MyPermissionsApplication.openReportSocialAppScreen(appBean,
						SocialAppReportFragment.OriginScreen_REVOKE);
				finishActivity();
			}
		});
	}
}
