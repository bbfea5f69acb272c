/*
 * Binds one ServiceType to a grid cell of the service filter. A null item shows the "clear filter"
 * icon and text. A cell counts as selected when its item is the same object as the runtime
 * manager's current filter, and it is then tinted green instead of white. Each cell fades in with
 * a delay based on its row and column, so the grid appears as a diagonal wave.
 */
package com.syvatro.mypermissions.v4.ui.servicesFilter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;

public class RendererV4_ServiceFilter extends GenericRecylerAdapter.ItemRenderer<ServiceType>
{
	private TextView serviceName;
	private ImageView serviceIcon;
	private V4_RuntimeManager protectionManager;

	private RendererV4_ServiceFilter()
	{
		super(R.layout.v4_sf_renderer__service_filter);
	}

	@Override
	protected void extractViews(View rootView)
	{
		serviceName = (TextView) rootView.findViewById(R.id.Label_ServiceName);
		serviceIcon = (ImageView) rootView.findViewById(R.id.Icon_Service);

		protectionManager = getManager(V4_RuntimeManager.class);
	}
	@Override
	protected void applyAnimation(View rootView)
	{
		int delayPerColumn = 50;
		Animation a = AnimationUtils.loadAnimation(getApplication(), R.anim.v4_fade_in);
		a.setDuration(200);
		// The delay is (column + row) × 50 ms; for example, position 4 has column 1 and row 1,
		// which gives 100 ms.
		a.setStartOffset((myPosition % FragmentV4_ServiceFilter.GridColumnsCount + (myPosition / FragmentV4_ServiceFilter.GridColumnsCount)) * delayPerColumn);
		rootView.startAnimation(a);
	}
	@Override
	protected void render(ServiceType item)
	{
		if (item == null)
		{
			serviceIcon.setImageResource(R.drawable.v4_no_filtering);
			serviceName.setText(R.string.V4_Text__ClearFilter);		
		}
		else
		{
			serviceIcon.setImageResource(item.getServiceIcon());
			serviceName.setText(item.getDisplayName());		
		}
		
		// This is a reference comparison, and a null item counts as selected when no filter is
		// set.
		boolean isSelected = protectionManager.getFilterService() == item;
		
		getRootView().setSelected(isSelected);

		int color=getColor((isSelected ? R.color.V4_Green : R.color.V4_White));
		
		serviceIcon.setColorFilter(color);
		serviceName.setTextColor(color);

	}
}
