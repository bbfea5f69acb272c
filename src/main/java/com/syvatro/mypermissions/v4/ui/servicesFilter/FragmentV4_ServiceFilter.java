/*
 * Shows the services that are in use as a three-column grid and lets the user pick one as the app
 * filter. Storage loads the services asynchronously, and the list is built on the UI thread. When
 * a filter is already active, a null entry is put first to act as the "clear filter" item, and the
 * current filter is marked as selected. Tapping an item stores the choice in the runtime manager,
 * records a page view and goes back. The renderer reads the same runtime manager to colour the
 * selected cell.
 */
package com.syvatro.mypermissions.v4.ui.servicesFilter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

import java.util.ArrayList;
import java.util.Arrays;

public class FragmentV4_ServiceFilter extends BaseFragment implements View.OnClickListener, GenericRecylerAdapter.OnRecyclerItemClickListener
{
	/**
	 * Also used by the renderer to work out each cell's row and column for its staggered fade-in.
	 */
	public static final int GridColumnsCount = 3;
	private V4_RuntimeManager protectionManager;
	private GenericRecylerAdapter<ServiceType> filterAdapter;
	private ArrayDataModel<ServiceType> dataModel;

	public FragmentV4_ServiceFilter()
	{
		super(R.layout.v4_sf_fragment__service_filter, "/v4/PM/Filter");
	}
	@Override
	public boolean onBackPressed()
	{
		super.onBackPressed();
		// The base handling runs first, then this fragment pops the back stack itself; false is
		// returned after the pop.
		baseActivity.getFragmentManager().popBackStack();
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The fragment is kept across configuration changes, so the runtime manager is looked up
		// only once, here.
		setRetainInstance(true);
		protectionManager = getManager(V4_RuntimeManager.class);	
	}

	@Override
	protected void onViewCreated(View viewRoot)
	{
		super.onViewCreated(viewRoot);
		viewRoot.findViewById(R.id.Button_Dismiss).setOnClickListener(this);

		RecyclerView recycler = (RecyclerView) viewRoot.findViewById(R.id.list_social_apps);
		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new GridLayoutManager(getActivity(), GridColumnsCount));
		recycler.setItemAnimator(new DefaultItemAnimator());

		// The adapter is created and attached to the recycler before any data exists; its data
		// model is only set once the asynchronous load below completes.
		filterAdapter = new GenericRecylerAdapter<>(this, RendererV4_ServiceFilter.class);


		getManager(V4_StorageManager.class).getUsedServices(new Processor<ServiceType[]>()
		{
			@Override
			public void process(final ServiceType[] usedServices)
			{
				postOnUI(new Runnable()
				{
					@Override
					public void run()
					{
						// The array is copied into an ArrayList because the list from
						// Arrays.asList has a fixed size, and add(0, …) on it would throw.
						ArrayList<ServiceType> usedServicesList = new ArrayList<ServiceType>(Arrays.asList(usedServices));
						// a null entry renders as the "clear filter" item
						if (protectionManager.getFilterService() != null)
							usedServicesList.add(0, null);
						dataModel = new ArrayDataModel<>(ServiceType.class, Tools.toArray(usedServicesList, ServiceType.class));
						// Marks the active filter as the selected item, so clicking it again is
						// ignored in onItemClicked.
						if (protectionManager.getFilterService() != null)
							dataModel.select(protectionManager.getFilterService());
						filterAdapter.setDataModel(dataModel);
						// The click listener is registered only after dataModel is assigned, so
						// onItemClicked never sees a null model.
						filterAdapter.setItemClickedListener(FragmentV4_ServiceFilter.this);
					}
				});
			}
		});
		recycler.setAdapter(filterAdapter);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key is consumed here so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.Button_Dismiss)
		{
			baseActivity.onBackPressed();
		}
		
	}
	@Override
	public void onItemClicked(RecyclerView.Adapter< ? > adapter, View view, int pos)
	{
		// Tapping the item that is already selected changes nothing and leaves the screen open.
		if (dataModel.isSelected(pos))
			return;
		
		ServiceType type = dataModel.getItemByIndex(pos);	
		// The null "clear filter" entry is logged as AllServices.
		sendView(String.format("/v4/PM/Filter/Selected/%s",  (type == null ? "AllServices" : type.getKey())));
		dataModel.toggleSelection(pos);
		filterAdapter.notifyDataSetChanged();
		
		// A null type clears the filter, so every service is shown again.
		protectionManager.setFilterBy(type);
		
		baseActivity.onBackPressed();
	}

	/**
	 * Implemented by the side menu, which closes its drawer when this is called.
	 */
	public interface OnFilterChangesListener
	{
		public void onFilterChanged();
	}
}
