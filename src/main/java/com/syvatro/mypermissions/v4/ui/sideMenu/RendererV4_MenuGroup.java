/*
 * Renders a MenuNode as a side-menu group row. extractViews looks up the title and icon views once
 * per created view. render then fills them from the bound item and resolves the title string at
 * that moment, so a title that depends on current state shows its current value.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.recycler.GenericRecylerAdapter;

public class RendererV4_MenuGroup extends GenericRecylerAdapter.ItemRenderer<MenuNode> {

    TextView textView;
    ImageView imageView;

    public RendererV4_MenuGroup() {
        super(R.layout.v4_sm_renderer__side_menu_group);
    }

    @Override
    protected void extractViews(View rootView) {
        textView = (TextView) rootView.findViewById(R.id.title);
        imageView = (ImageView) rootView.findViewById(R.id.icon);
    }

    @Override
    protected void render(MenuNode itemData) {
        // Reads the inherited item field rather than the itemData parameter.
        textView.setText(item.getTitle().resolveString());
        imageView.setImageResource(item.getIcon());
    }
}
