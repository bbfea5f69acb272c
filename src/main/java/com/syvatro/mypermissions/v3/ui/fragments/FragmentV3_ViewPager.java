package com.syvatro.mypermissions.v3.ui.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsTabManager;

/**
 * This class is a base class for fragments that are shown in the viewPager. It contains all 
 * the shared behaviors characteristic for entries in the viewPager.   
 */

public abstract class FragmentV3_ViewPager extends MyPermissionsFragment
{
	private String key;
	// The id of the tab header label & icon.
	private int tabHeaderLabelId, tabHeaderIconId;
	// the id of the tab details label.
	private int tabDetailsLabelId;
	// This is the over all page overlay displayed in progress state that prevents interaction with the screen and shows the busy indicator.
	private View gaugeLayoutOverlay;
	// Indicates whether this object represents the active page (currently focused on).
	protected boolean focused;
	// Controller of the tab header, notified when the page focus changes.
	protected FragmentV3_AppsTabManager.TabHeaderController tabController;


	
	protected FragmentV3_ViewPager(int layoutId)
	{
		super(layoutId);
	}

	
	protected FragmentV3_ViewPager(int layoutId, int tabHeaderLabelId, int tabHeaderIconId)
	{
		super(layoutId);
		this.tabHeaderLabelId = tabHeaderLabelId;
		this.tabHeaderIconId = tabHeaderIconId;
	}


	// The methods below control the tab header details.


	
	public final void setTabHeaderLabelId(int tabHeaderLabelId)
	{
		this.tabHeaderLabelId = tabHeaderLabelId;
	}


	public final void setTabHeaderIconId(int tabHeaderIconId)
	{
		this.tabHeaderIconId = tabHeaderIconId;
	}


	/**
	 * The key and details label are set together and read back separately through their getters.
	 */
	public void setTabDetailsLabelId(String key, int tabDetailsLabelId)
	{
		this.tabDetailsLabelId = tabDetailsLabelId;
		this.key=key;
	}

	
	public String getDetailsShownKey()
	{
		return key;
	}

	
	/*
	 * Returns the number of items in the tab header sub list, 0 if no items.
	 * Should be overridden by subclasses.
	 */
	public int getTabHeaderCount()
	{
		return 0;
	}


	public void showHelpOverlay()
	{
		// Do nothing.
	}

	/**
	 * The overlay is added only to a RelativeLayout root and only once; a second call while it is
	 * shown does nothing.
	 */
	protected final void showGaugeOverlay()
	{
		// Already shown ?
		if (fragmentContentView instanceof RelativeLayout && this.gaugeLayoutOverlay==null)
		{
			gaugeLayoutOverlay = getLayoutInflater().inflate(R.layout.gauge_layout, null);
			((RelativeLayout)this.fragmentContentView).addView(gaugeLayoutOverlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		}
	}

	protected final void dismissGaugeOverlay()
	{
		// Clearing the reference lets the overlay be shown again later.
		if (this.fragmentContentView instanceof RelativeLayout && this.gaugeLayoutOverlay!=null)
		{
			((RelativeLayout)this.fragmentContentView).removeView(this.gaugeLayoutOverlay);
			this.gaugeLayoutOverlay=null;
		}
	}


	public int getTabHeaderLabelId()
	{
		return tabHeaderLabelId;
	}


	public int getTabHeaderIconId()
	{
		return tabHeaderIconId;
	}


	public int getTabDetailsLabelId()
	{
		return tabDetailsLabelId;
	}
	
	
	/**
	 * Analytics are sent only on gaining focus, while the tab controller and render run on both
	 * gain and loss.
	 */
	public void onPageFocused(boolean focused)
	{
		this.focused=focused;
		if(focused)
		{
			sendView(getName());
		}

		if(tabController!=null)
		{
			tabController.onTabFocus(focused);
		}
		render();
	}


	public void setTabController(FragmentV3_AppsTabManager.TabHeaderController vizController)
	{
		tabController=vizController;
	}
}
