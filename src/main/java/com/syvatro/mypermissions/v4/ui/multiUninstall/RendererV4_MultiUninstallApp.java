/*
 * Renders one app cell in the multi-uninstall list: the app icon, plus a state badge that reflects
 * where the app is in the revoke process. render asks the shared MultiUninstallDataModel for the
 * app's state, draws a matching badge, and then loads the icon through PicassoManager. The model
 * is injected through getRevokeObserver and must be set before the first render call.
 */
package com.syvatro.mypermissions.v4.ui.multiUninstall;

import android.view.View;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.multiUninstall.MultiUninstallDataModel;

public class RendererV4_MultiUninstallApp extends GenericRecylerAdapter.ItemRenderer<DB_App>
{
	private ImageView appIcon;
	private ImageView appState;
	/**
	 * Set only by getRevokeObserver. render dereferences it without a null check.
	 */
	private MultiUninstallDataModel multiUninstallModel;

	protected RendererV4_MultiUninstallApp()
	{
		super(R.layout.v4_node__revoking_app);
	}

	@Override
	protected void extractViews(View view)
	{
		appIcon = (ImageView) view.findViewById(R.id.AppIcon);
		appState = (ImageView) view.findViewById(R.id.AppStateIcon);
	}

	@Override
	protected void render(DB_App app)
	{
		// The checks run in a fixed order and the first match wins. An app the model reports as
		// both revoked and revoking shows the revoked badge.
		if (multiUninstallModel.isAppRevoked(app))
		{
			renderRevoked();
		}
		else if (multiUninstallModel.isRevokingApp(app))
		{
			renderRevoking();
		}
		else if (multiUninstallModel.isRevokingErrorApp(app))
		{
			renderError();
		}
		else if (multiUninstallModel.isRevokingAppCancelled(app))
		{
			renderCancel();
		}
		else
		{
			// Hiding the badge when no state matches keeps a reused cell from showing the previous
			// app's badge.
			appState.setVisibility(View.GONE);
		}

		// The icon loads whatever the state is.
		getManager(PicassoManager.class).loadImage(app.getIcon(), appIcon);
	}


	private void renderRevoking()
	{
		appState.setVisibility(View.VISIBLE);
		appState.setImageResource(R.drawable.v4_ic_revoke__ongoing);
		appState.setBackgroundColor(getColor(R.color.V4_Gray));
		appState.setAlpha(0.8f);
	}

	/**
	 * Cancelled and error use the same x icon and differ only in background: gray here, red for an
	 * error.
	 */
	private void renderCancel()
	{
		appState.setVisibility(View.VISIBLE);
		appState.setImageResource(R.drawable.v4_ic_general__x);
		appState.setBackgroundColor(getColor(R.color.V4_Gray));
		appState.setAlpha(0.8f);
	}

	private void renderError()
	{
		appState.setVisibility(View.VISIBLE);
		appState.setImageResource(R.drawable.v4_ic_general__x);
		appState.setBackgroundColor(getColor(R.color.red));
		appState.setAlpha(0.8f);
	}

	private void renderRevoked()
	{
		appState.setVisibility(View.VISIBLE);
		appState.setImageResource(R.drawable.v4_ic_general__v);
		appState.setBackgroundColor(getColor(R.color.V4_Green));
		appState.setAlpha(0.8f);
	}

	/**
	 * Despite the name, this stores the model that render queries and returns nothing.
	 */
	public void getRevokeObserver(MultiUninstallDataModel multiUninstallModel)
	{
		this.multiUninstallModel = multiUninstallModel;
	}
}
