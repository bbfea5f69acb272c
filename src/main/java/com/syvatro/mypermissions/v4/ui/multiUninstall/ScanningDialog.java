/*
 * Renders a modal dialog that shows which service is being scanned, with a progress bar.
 * createDialog stores the service key under "Key_ServiceType" in a bundle and wraps this renderer
 * in a ScanDialogTypeBaseDialogFragment. renderImpl reads the key back to look up the ServiceType
 * for the icon and labels. The label fields are assigned in extractViews, so they must be
 * extracted before renderImpl uses them.
 */
package com.syvatro.mypermissions.v4.ui.multiUninstall;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.ProgressAnimator;
import com.syvatro.mypermissions.v4.customViews.LinearProgressBar;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_ScanAnim;
import com.syvatro.mypermissions.v4.ui.scanDevice.ScanningDialogType;

public class ScanningDialog extends BaseDialogRenderer implements IntentKeys, ScanningDialogType
{
	private ImageView serviceImageView;
	private TextView serviceLabel;
	private TextView scanServiceLabel;

	protected ScanningDialog()
	{
		super(R.layout.v4__fragment__scanning_progress, V4_DialogsIds.Scanning.ordinal(), "/v4/PM/ScanningProgress");
	}

	public static ScanDialogTypeBaseDialogFragment createDialog(ServiceType type)
	{
		Bundle args = new Bundle();
		// This key string must match the one renderImpl reads, or the lookup gets a null key.
		args.putString("Key_ServiceType", type.getKey());
		return new ScanDialogTypeBaseDialogFragment(ScanningDialog.class, args);
	}

	@Override
	protected void renderImpl(Bundle args)
	{
		// The display name fills both the plain service label and the formatted "scanning apps"
		// label.
		ServiceType serviceType = ServiceType.getServiceTypeByKey(args.getString("Key_ServiceType"));

		serviceImageView.setImageResource(serviceType.getServiceIcon());
		serviceLabel.setText(serviceType.getDisplayName());
		scanServiceLabel.setText(scanServiceLabel.getContext().getString(R.string.V4_Text__ScanningApps_Format, serviceType.getDisplayName()));
	}

	@Override
	protected void extractViews(View rootView)
	{
		// Dims the area behind the dialog.
		dialogFragment.setBackgroundColor(getColor(R.color.bg_dim_black3));

		serviceImageView = (ImageView) rootView.findViewById(R.id.Icon_Service);
		serviceLabel = (TextView) rootView.findViewById(R.id.Label_Service);
		scanServiceLabel = (TextView) rootView.findViewById(R.id.Label_ScanService);

		LinearProgressBar progressBar = (LinearProgressBar) rootView.findViewById(R.id.Custom_ProgressBar);
		ProgressAnimator progressAnimator = new ProgressAnimator(progressBar);
		// The bar's animation starts as soon as the views are extracted and runs on the animator
		// alone. No scan callback here changes it.
		progressAnimator.animate(100, 0, 100, 10000, 1);
	}


	@Override
	public BaseFragment getFragment()
	{
		// Returns the hosting dialog fragment from the base renderer, not this renderer.
		return dialogFragment;
	}

	/**
	 * The scan actions have empty bodies, so scan progress never reaches this renderer.
	 */
	@Override
	public void cancel()
	{

	}

	@Override
	public void scan(FragmentV4_ScanAnim.OnAppsScannedListener listener)
	{

	}

	@Override
	public void scanAccount(DB_Account account)
	{

	}
}
