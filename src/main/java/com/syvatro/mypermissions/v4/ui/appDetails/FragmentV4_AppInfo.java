/*
 * Header card for one stored app. It loads the app by the database id in its arguments and renders
 * the name, icon, store category, service icon and risk level. Tapping the icon dispatches an
 * app-clicked event only when the arguments allow it. Builds without the production certificate
 * also add a long-press action on the icon and a click action on the store icon.
 */
package com.syvatro.mypermissions.v4.ui.appDetails;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.customViews.RiskLevelView;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class FragmentV4_AppInfo extends BaseFragment implements IntentKeys, View.OnClickListener, SubmitApkForReviewListener {

	private DB_App app;
	private ImageView appIcon;
	private TextView appName;
	private TextView appCategory;
	private ImageView serviceIcon;
	private RiskLevelView riskLevelView;
	private boolean openAppDetails;
	private View openInGooglePlay;

	public FragmentV4_AppInfo() {
		super(R.layout.v4_fragment__app_info, null);
	}

	/**
	 * The single-argument form turns off opening details from the icon.
	 */
	public FragmentV4_AppInfo(long appDBId) {
		this(appDBId, false);
	}

	public FragmentV4_AppInfo(long appDBId, boolean openAppDetails) {
		this();
		Bundle arguments = new Bundle();
		arguments.putLong("Key_AppDBId", appDBId);
		arguments.putBoolean("Key_CanOpenAppDetails", openAppDetails);
		setArguments(arguments);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public void onClick(View view) {
		if (view.getId() == R.id.Icon_App) {
			if (openAppDetails) {
				dispatchEvent(OnAppClickListener.class, new Processor<OnAppClickListener>() {
					@Override public void process(OnAppClickListener onAppClickListener) {
						onAppClickListener.onAppClicked(app);
					}
				});
			}
		}
	}

	@Override
	public void onViewCreated(View inflatedView) {
		super.onViewCreated(inflatedView);
		appIcon = (ImageView) inflatedView.findViewById(R.id.Icon_App);
		appIcon.setOnClickListener(this);
		appName = (TextView) inflatedView.findViewById(R.id.Label_AppName);
		appCategory = (TextView) inflatedView.findViewById(R.id.Label_AppCategory);
		serviceIcon = (ImageView) inflatedView.findViewById(R.id.Icon_Service);
		riskLevelView = (RiskLevelView) inflatedView.findViewById(R.id.RiskLevelView);
		openInGooglePlay = inflatedView.findViewById(R.id.Icon_OpenInAppStore);

		// Debug aids are wired only for a non-production certificate: a long press opens the
		// system app details screen in debug builds, and otherwise shows the version and package
		// id in the category label.
		if (getMiniCy().getCertificate() != MP4Certificate.Production) {
			appIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint("SetTextI18n")
				@Override
				public boolean onLongClick(View v) {
					if (isDebug()) {
						getManager(UtilsManager.class).openApplicationDetailsScreen(app.getAppId());
					} else {
						appCategory.setVisibility(View.VISIBLE);
						appCategory.setText("(" + app.getVersion() + ") " + app.getAppId());
					}
					return true;
				}
			});
			openInGooglePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getManager(UtilsManager.class).openApplicationInPlayStore(v.getContext(), app.getAppId());
				}
			});
		}

		long appDBId = getArguments().getLong("Key_AppDBId");
		// Defaults to false when the key is absent, so icon taps then dispatch nothing.
		openAppDetails = getArguments().getBoolean("Key_CanOpenAppDetails", false);
		app = getManager(V4_StorageManager.class).getAppBy(appDBId);
		// With no stored app, the views keep their layout defaults.
		if (app != null) {
			renderApp(app);
		}
	}

	private void renderApp(DB_App app) {
		appName.setText(app.getName());
		getManager(PicassoManager.class).loadImage(app.getIcon(), appIcon);
		appCategory.setText(app.getStoreCategory());
		// The category label is hidden when the category is null or empty.
		appCategory.setVisibility(((app.getStoreCategory() == null) || (app.getStoreCategory().length() == 0)) ? View.GONE : View.VISIBLE);
		ServiceType serviceType = app.getService();
		serviceIcon.setImageResource(serviceType.getServiceIcon());
		// Tints the service icon with a fixed light gray, whatever service it is.
		serviceIcon.setColorFilter(getResources().getColor(R.color.V4_GrayLight));
		riskLevelView.setRiskLevel(app.getRiskLevel());
		// The store shortcut is shown only in debug builds for Android apps, and its click handler
		// exists only outside production.
		openInGooglePlay.setVisibility((isDebug() && serviceType == ServiceType.Android) ? View.VISIBLE : View.GONE);

		// Swallow clicks on the risk level area.
		rootView.findViewById(R.id.RiskLevelWrapper).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});
	}

	@Override public void onSubmitApkForReviewClicked() {
	}
}
