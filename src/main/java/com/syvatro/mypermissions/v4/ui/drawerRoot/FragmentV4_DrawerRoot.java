/*
 * Fragment that owns the shared toolbar and navigation drawer of its host activity, and exposes
 * them through ToolbarAPI and DrawerAPI. In onActivityCreated it finds both views in the activity
 * layout and wraps them in a toolbar renderer and a drawer renderer. Every other method forwards
 * to those two renderers. Back presses close an open drawer first.
 */
package com.syvatro.mypermissions.v4.ui.drawerRoot;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.interfaces.ToolbarAPI;

public class FragmentV4_DrawerRoot extends BaseFragment implements ToolbarAPI, DrawerAPI
{
	private V4_Renderer_Drawer	drawerRenderer;
	private V4_Renderer_Toolbar	toolbarRenderer;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The toolbar renderer is built first because the drawer renderer takes it and attaches
		// its toggle to that toolbar. Every other method here dereferences these fields, so none
		// may run before this callback.
		toolbarRenderer = new V4_Renderer_Toolbar(baseActivity, (Toolbar) getActivity().findViewById(R.id.app_toolbar));
		drawerRenderer = new V4_Renderer_Drawer(baseActivity, toolbarRenderer, (DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		// Forwarded so the drawer toggle can update its indicator after a rotation or other
		// configuration change.
		drawerRenderer.onConfigurationChanged(configuration);
	}

	@Override
	public void renderToolbar(AppTheme appTheme, MenuType menuType, String toolbarTitle)
	{
		// A single call sets both the title and the navigation icon behavior, which the drawer
		// renderer derives from menuType.
		toolbarRenderer.renderToolbar(appTheme, toolbarTitle);
		drawerRenderer.renderMenuState(menuType);
	}

	@Override
	public void openOverflowMenu()
	{
		toolbarRenderer.openOverflowMenu();
	}

	@Override
	public boolean isOverflowMenuOpen()
	{
		return toolbarRenderer.isOverflowMenuOpen();
	}

	@Override
	public void closeDrawer()
	{
		drawerRenderer.closeDrawer();
	}

	@Override
	protected boolean onBackPressed()
	{
		// An open drawer consumes the back press by closing, so the fragment stays; the super
		// handler runs only when the drawer is closed.
		if (isDrawerOpen())
		{
			closeDrawer();
			return true;
		}
		else
			return super.onBackPressed();
	}

	@Override
	public boolean isDrawerOpen()
	{
		return drawerRenderer.isDrawerOpen();
	}

	@Override
	public void lockDrawer()
	{
		drawerRenderer.lockDrawer();
	}

	@Override
	public void unlockDrawer()
	{
		drawerRenderer.unlockDrawer();
	}
}
