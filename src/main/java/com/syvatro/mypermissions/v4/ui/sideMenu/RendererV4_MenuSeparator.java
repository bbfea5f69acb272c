/*
 * Draws a MenuSeparator as the layout's root view filled with the separator's colour. Because it
 * has no child views, extractViews does nothing.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuSeparator;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuSeparator extends GenericRecylerAdapter.ItemRenderer<MenuSeparator>
{
    //=================================================================================================
    // Constructor
    public RendererV4_MenuSeparator()
    {
        super(R.layout.v4_sm_renderer__side_menu_separator);
    }

    @Override
    protected void extractViews(View rootView)
    {
    }

    @Override
    protected void render(MenuSeparator separator)
    {
        // The colour id is resolved to an actual colour before it is painted.
        getRootView().setBackgroundColor(getColor(separator.getColorId()));
    }
}
