/*
 * Installs a Toolbar as the activity's support action bar and then renders its title and
 * background. The constructor turns on the up indicator by default, and the drawer renderer later
 * overrides it per MenuType. Getters hand the toolbar and action bar to V4_Renderer_Drawer, and
 * the overflow methods forward to the toolbar.
 */
package com.syvatro.mypermissions.v4.ui.drawerRoot;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.consts.AppTheme;

public class V4_Renderer_Toolbar
{
	protected final BaseActivity	activity;
	private final Toolbar			toolbar;
	protected final ActionBar		actionBar;

	public V4_Renderer_Toolbar(BaseActivity activity, Toolbar toolbar)
	{
		this.activity = activity;
		this.toolbar = toolbar;
		// The action bar must be read back only after setSupportActionBar, because
		// getSupportActionBar returns the wrapper for the toolbar that was just set.
		this.activity.setSupportActionBar(toolbar);
		actionBar = this.activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	public void renderToolbar(AppTheme appTheme, String text)
	{
		if ("worldwide".equals("myprivacy"))
		{
			actionBar.setTitle("");
			toolbar.setBackgroundResource(R.drawable.myprivacy_gradient_red);
			ImageView logo = (ImageView) toolbar.findViewById(R.id.app_toolbar_logo);
			logo.setVisibility(View.VISIBLE);
			logo.setImageResource(R.drawable.mypermissions_logo);
		}
		else
		{
			actionBar.setTitle(text);
			// appTheme.themeColor is a color resource id, resolved here to an ARGB value through
			// the activity's resources.
			toolbar.setBackgroundColor(activity.getResources().getColor(appTheme.themeColor));
		}
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}

	public ActionBar getActionBar()
	{
		return actionBar;
	}

	public void openOverflowMenu()
	{
		toolbar.showOverflowMenu();
	}

	public boolean isOverflowMenuOpen()
	{
		return toolbar.isOverflowMenuShowing();
	}
}
