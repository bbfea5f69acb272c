/*
 * Drives a DrawerLayout anchored at the start edge and the ActionBarDrawerToggle that links it to
 * the toolbar's navigation icon. The constructor installs the toggle as the drawer listener and
 * keeps the toggle's own navigation click listener. renderMenuState later switches between that
 * hamburger listener, a back-press listener, or no indicator, depending on MenuType. Lock and
 * unlock change only whether the drawer can be opened.
 */
package com.syvatro.mypermissions.v4.ui.drawerRoot;

import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.consts.MenuType;

public class V4_Renderer_Drawer implements DrawerAPI
{
	private final BaseActivity					activity;
	private final V4_Renderer_Toolbar			toolbarRenderer;
	private final DrawerLayout					drawerLayout;
	private final ActionBarDrawerToggle			drawerToggle;
	private final View.OnClickListener			drawerListener;

	public V4_Renderer_Drawer(final BaseActivity activity, V4_Renderer_Toolbar toolbarRenderer, DrawerLayout drawerLayout)
	{
		this.activity = activity;
		this.toolbarRenderer = toolbarRenderer;
		this.drawerLayout = drawerLayout;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Passing the toolbar makes the toggle draw its indicator in the toolbar and handle clicks
		// on it. The same string resource serves as both the open and the close accessibility
		// description.
		drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, toolbarRenderer.getToolbar(), R.string.V4_Text__AppName,
				R.string.V4_Text__AppName)
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				// Each time the drawer finishes opening, this path is reported through the
				// activity's sendView.
				activity.sendView("/v4/PM/Menu");
			}

			@Override
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
			}
		};

		// The toggle must be the drawer listener, or its indicator would not follow the drawer's
		// slide, open and close events.
		this.drawerLayout.setDrawerListener(drawerToggle);
		// This is the toggle's default listener, saved here so the Hamburger case can restore it
		// after the Back case replaces it with a back-press listener.
		drawerListener = drawerToggle.getToolbarNavigationClickListener();
		// Syncs the indicator with the drawer's current open or closed state right after setup.
		drawerToggle.syncState();
	}

	public void renderMenuState(MenuType menuType)
	{
		if ("worldwide".equals("myprivacy") && menuType == MenuType.Hamburger)
			menuType = MenuType.Back;

		switch (menuType)
		{
			case Hamburger:
				drawerToggle.setDrawerIndicatorEnabled(true);
				drawerToggle.setToolbarNavigationClickListener(drawerListener);
				break;
			case NoHamburger:
				drawerToggle.setDrawerIndicatorEnabled(false);
				toolbarRenderer.getActionBar().setDisplayHomeAsUpEnabled(false);
				break;

			// Back swaps the hamburger for the up arrow, and a click on it runs the activity's
			// back handling instead of toggling the drawer.
			case Back:
				toolbarRenderer.getActionBar().setDisplayHomeAsUpEnabled(true);
				drawerToggle.setDrawerIndicatorEnabled(false);
				drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						activity.onBackPressed();
					}
				});
				break;
			// None is the only case that locks the drawer. No case unlocks it, so a screen moving
			// from None to another MenuType stays locked until unlockDrawer is called.
			case None:
				drawerToggle.setDrawerIndicatorEnabled(false);
				toolbarRenderer.getActionBar().setDisplayHomeAsUpEnabled(false);
				lockDrawer();
				break;
		}
	}

	public void syncState()
	{
		drawerToggle.syncState();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void closeDrawer()
	{
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	@Override
	public boolean isDrawerOpen()
	{
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	@Override
	public void lockDrawer()
	{
		// LOCK_MODE_LOCKED_CLOSED closes the drawer if it is open and blocks swipes that would
		// open it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void unlockDrawer()
	{
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
}
