/*
 * Renders a promoted-feature card as a list row and reports user actions through dispatchEvent to
 * FeatureInteraction receivers. Each render reports that the item was viewed. The get and close
 * buttons report a click or a cancel for the currently bound item.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.recommendedAppsManager.FeatureInteraction;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class RendererV4_RecommendedApp extends GenericRecylerAdapter.ItemRenderer<DB_App> implements View.OnClickListener
{

	public RendererV4_RecommendedApp()
	{
		super(R.layout.v4_renderer__recommended_evpn);
	}

	@Override
	protected void extractViews(View root)
	{
		// Both buttons share this renderer as their listener, and onClick tells them apart by view
		// id.
		root.findViewById(R.id.getExpressVPN).setOnClickListener(this);
		root.findViewById(R.id.closeExpressVPN).setOnClickListener(this);
	}

	@Override
	protected void render(final DB_App item)
	{
		// A view event is dispatched each time this row is bound, so the same item can be reported
		// as viewed more than once as the list scrolls.
		dispatchEvent(FeatureInteraction.class, new Processor<FeatureInteraction>()
		{
			@Override
			public void process(FeatureInteraction featureInteraction)
			{
				featureInteraction.onFeatureViewed(item);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.getExpressVPN)
			dispatchEvent(FeatureInteraction.class, new Processor<FeatureInteraction>()
			{
				@Override
				public void process(FeatureInteraction featureInteraction)
				{
					// getItem is read when the click arrives, so the event names the app currently
					// bound to this row.
					featureInteraction.onFeatureClicked(getItem());
				}
			});
		else if (v.getId() == R.id.closeExpressVPN)
			dispatchEvent(FeatureInteraction.class, new Processor<FeatureInteraction>()
			{
				@Override
				public void process(FeatureInteraction featureInteraction)
				{
					featureInteraction.onFeatureCancelled(getItem());
				}
			});
	}
}
