/*
 * Renders one app row in a recycler list: its name, icon, risk level, service icon, optional
 * timestamp, and a selection state. extractViews runs once per row view to look up views and
 * attach click handlers. render runs for each bound DB_App. A selected row shows a check icon and
 * an overlay instead of the app icon. animateSelection flips the icon in two animation halves,
 * swapping the image at the midpoint. Debug-only controls show the package name and let you send
 * the installed APK file through DebugUtils.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.ui.v0.DebugUtils;
import com.syvatro.mypermissions.v4.customViews.RiskLevelView;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

import java.io.File;

public class RendererV4_NodeUIApp extends GenericRecylerAdapter.ItemRenderer<DB_App>
{

	public ImageView	appIcon;
	public TextView		appName;
	private ImageView	serviceIcon;
	private RiskLevelView	riskLevelIcon;
	View		selectedOverlay;
	View		openDetailsArrow;
	Animation	toMiddleAnimation;
	Animation	fromMiddleAnimation;
	private TextView	timestampLabel;
	private View		uploadApkToDev;
	private TextView	packageNameDebug;

	// Timestamp Stringify methods
	public interface TimestampStringify
	{
		String getTimestampForApp(DB_App appDB);
	}

	/**
	 * This is optional. When null, the timestamp label is set to an empty string.
	 */
	private TimestampStringify timestampStringify;
	private IconClickListener mIconClickListener;

	public void setTimestampStringify(TimestampStringify timestampStringify)
	{
		this.timestampStringify = timestampStringify;
	}

	public RendererV4_NodeUIApp()
	{
		super(R.layout.v4_renderer__app_node);
	}

	public void setOnIconClickListener(IconClickListener pIconClickListener) {
		mIconClickListener = pIconClickListener;
	}

	@Override
	protected void applyAnimation(View itemView)
	{
		Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
		animation.setDuration(250);
		// This staggers the fade-in by row position. Row 0 starts at once, and row 4 starts 200 ms
		// later, each lasting 250 ms.
		animation.setStartOffset(myPosition * 50);
		itemView.startAnimation(animation);
	}

	@Override
	protected void extractViews(View root)
	{
		// Both halves of the flip are loaded once per row view and reused by each animateSelection
		// call.
		toMiddleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.to_middle);
		fromMiddleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.from_middle);

		appIcon = (ImageView) root.findViewById(R.id.Icon_App);
		appName = (TextView) root.findViewById(R.id.Label_AppName);
		serviceIcon = (ImageView) root.findViewById(R.id.Icon_Service);
		riskLevelIcon = (RiskLevelView) root.findViewById(R.id.RiskLevel);
		selectedOverlay = root.findViewById(R.id.selected_overlay);
		openDetailsArrow =  root.findViewById(R.id.openDetailsArrow);
		// The tag lets code that holds only the icon view find its way back to this renderer.
		appIcon.setTag(this);

		uploadApkToDev = root.findViewById(R.id.Button_UploadAPKtoLocalServer);
		uploadApkToDev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The cast assumes the row is hosted in a BaseActivity. getItem is read at
					// click time, so it reflects the app currently bound to this recycled row.
					BaseActivity a = (BaseActivity) getRootView().getContext();
					String app_id = getItem().getAppId();
					ApplicationInfo app = a.getPackageManager().getApplicationInfo(app_id, 0);
					// publicSourceDir is the path of the installed APK. A package that cannot be
					// found ends in a printed stack trace, and no dialog appears.
					String directory = app.publicSourceDir; // full path to apk
															// in file system

					DebugUtils.buildSendFileToDevDialog(a, new File(directory), app_id, app_id + ".apk");
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

			}
		});

		appIcon.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if ( mIconClickListener != null ) {
					// myPosition is read at click time, so the listener gets the row's current
					// adapter position.
					mIconClickListener.onIconClickListener(v, myPosition);
				}
			}
		});

		packageNameDebug = (TextView) root.findViewById(R.id.Label_PackageNameDebug);
		timestampLabel = (TextView) root.findViewById(R.id.Label_Timestamp);
	}

	@Override
	protected void render(DB_App appDB)
	{
		appName.setText(appDB.getName());
		riskLevelIcon.setRiskLevel(appDB.getRiskLevel());

		if (isSelected())
		{
			// The drawable is cleared before the resource is set, which drops any image loaded
			// earlier into this recycled view.
			appIcon.setImageDrawable(null);
			appIcon.setImageResource(R.drawable.v4_ic_general__selected);
		}
		else
		{
			setAppImage(appDB);
		}
		setAppOpenDetailsVisibility();

		// The service icon is tinted with the same light gray as the timestamp text.
		ServiceType serviceType = appDB.getAccount().getService();
		serviceIcon.setImageResource(serviceType.getServiceIcon());
		int grayColor = getColor(R.color.V4_GrayLight);
		serviceIcon.setColorFilter(grayColor);
		timestampLabel.setTextColor(grayColor);

		selectedOverlay.setVisibility(isSelected() ? View.VISIBLE : View.INVISIBLE);

		packageNameDebug.setText(appDB.getAppId());
		timestampLabel.setText(timestampStringify == null ? "" : timestampStringify.getTimestampForApp(appDB));

		// The debug views are hidden unless the build is in debug mode and the app belongs to the
		// Android service. This branch only ever sets them to GONE.
		if (!isDebug() || appDB.getService() != ServiceType.Android)
		{
			packageNameDebug.setVisibility(View.GONE);
			uploadApkToDev.setVisibility(View.GONE);
		}
	}

	private void setAppImage(DB_App appDB)
	{
		getManager(PicassoManager.class).loadImage(appDB.getIcon(), appIcon);
	}

	public void animateSelection(final boolean wasSelected)
	{
		animateSelection(wasSelected, null);
	}

	/**
	 * The caller's listener goes on the second half, so it is called once the whole flip has
	 * finished.
	 */
	public void animateSelection(final boolean wasSelected, final Animation.AnimationListener listener)
	{
		if (listener != null)
			fromMiddleAnimation.setAnimationListener(listener);

		toMiddleAnimation.setAnimationListener(new AnimationListenerImpl()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (animation == toMiddleAnimation)
				{
					// wasSelected true means the row is being deselected, so the real app icon
					// returns. Otherwise the check icon replaces it. The swap happens while the
					// icon is edge-on at the midpoint.
					if (wasSelected)
					{
						setAppImage(item);
					}
					else
					{
						appIcon.setImageResource(R.drawable.v4_ic_general__selected);
					}
					appIcon.setAnimation(fromMiddleAnimation);
					appIcon.startAnimation(fromMiddleAnimation);
					setAppOpenDetailsVisibility();
				}
			}
		});
		appIcon.startAnimation(toMiddleAnimation);
	}

	private void setAppOpenDetailsVisibility()
	{
		// The arrow that opens details stays hidden but keeps its space while the list is in
		// selection mode.
		openDetailsArrow.setVisibility(isSelectionMode() ? View.INVISIBLE : View.VISIBLE);
	}

	public interface IconClickListener {
		void onIconClickListener(View pView, int pPosition);

	}
}
