/*
 * Renders a MenuLink as underlined text. It wraps the string resource in a u tag and parses it as
 * HTML, applies the link colour and forwards clicks to the item's own listener.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuLink;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuLink extends GenericRecylerAdapter.ItemRenderer<MenuLink> {
    TextView link;

    protected RendererV4_MenuLink() {
        super(R.layout.v4_sm_renderer__side_menu_link);
    }

    @Override
    protected void extractViews(View rootView) {
        link = (TextView) rootView.findViewById(R.id.Label_Link);
    }

    @Override
    protected void render(MenuLink itemData) {
        // Html.fromHtml turns the u tag into an underline span on the link text.
        link.setText(Html.fromHtml("<u>" + getString(item.getLinkTextId()) + "</u>"));
        link.setTextColor(getColor(itemData.getLinkColorId()));
        // Binds the listener again on each render, so a recycled view calls the listener of the
        // item now bound to it.
        link.setOnClickListener(itemData.getOnClickListener());
    }
}
