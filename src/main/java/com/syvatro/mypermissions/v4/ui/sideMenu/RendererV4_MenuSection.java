/*
 * Draws a MenuSection row as a single title label, coloured with the section's title colour when
 * one is set.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuSection;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuSection extends GenericRecylerAdapter.ItemRenderer<MenuSection>
{
    //=================================================================================================
    // Data Members

    TextView title;

    //=================================================================================================
    // Constructor
    public RendererV4_MenuSection()
    {
        super(R.layout.v4_sm_renderer__side_menu_section);
    }

    @Override
    protected void extractViews(View rootView) {
        title = (TextView) rootView.findViewById(R.id.title);
    }

    @Override
    protected void render(MenuSection section)
    {
        title.setText(item.getTitle());
        // A colour id of -1 leaves the label's existing text colour unchanged.
        if (item.getTitleColorId()!=-1)
        {
            title.setTextColor(getColor(item.getTitleColorId()));
        }
    }
}
