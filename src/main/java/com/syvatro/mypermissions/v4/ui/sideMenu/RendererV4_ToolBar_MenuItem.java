/*
 * Base class for toolbar menu item renderers. It keeps the owning fragment, the MenuItem found by
 * id and an enable flag that subclasses check before reacting to input. Subclasses supply
 * updateMenuItem to refresh the item's look.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.Menu;
import android.view.MenuItem;

import com.syvatro.core.ui.BaseFragment;

public abstract class RendererV4_ToolBar_MenuItem
{
    //=================================================================================================
    // Data Members

    protected final BaseFragment fragment;
    protected final MenuItem item;
    /**
     * Starts as true; enable(false) turns off subclass interaction.
     */
    protected boolean enable = true;
    
    //=================================================================================================
    // Constructor

    protected RendererV4_ToolBar_MenuItem(BaseFragment fragment, Menu menu, int menuItemId)
    {
        this.fragment = fragment;
        // This is null when the menu has no item with that id, so subclasses must check it before
        // use.
        item = menu.findItem(menuItemId);
    }

    public abstract void updateMenuItem();

    public void enable(boolean enable)
    {
        this.enable = enable;
    }
}
